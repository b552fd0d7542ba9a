package com.quanetec.app.data

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoBackupTest {
    @Test
    fun writesABackupWhenDueAndNotOtherwise() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        // The repository the app builds (ServiceLocator.init), over a database of the test's own.
        val db = Room.inMemoryDatabaseBuilder(ctx, TipperDatabase::class.java).build()
        val repo = TipperRepository(db.tipperDao(), ctx)
        AutoBackup.runIfDue(ctx, repo)
        assertEquals("no deliveries, no backup", 0, AutoBackup.list(ctx).size)

        repo.logDelivery("12 Main St", null, null, true, 500, null, System.currentTimeMillis())
        AutoBackup.runIfDue(ctx, repo)
        val first = AutoBackup.list(ctx).single()
        assertEquals(1, BackupCodec.parse(first.readText()).entries.size)

        // An older name, so a second backup in the same minute gets a name of its own.
        val older = java.io.File(first.parentFile, "tipper-auto-2000-01-01-0000.json")
        first.renameTo(older)
        older.setLastModified(System.currentTimeMillis() - 23 * 3_600_000L)
        AutoBackup.runIfDue(ctx, repo)
        assertEquals("not a day old yet", 1, AutoBackup.list(ctx).size)

        older.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L)
        AutoBackup.runIfDue(ctx, repo)
        assertEquals(2, AutoBackup.list(ctx).size)
        db.close()
    }
}
