package com.quanetec.app.data

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TipperRepositoryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(ctx, TipperDatabase::class.java).allowMainThreadQueries().build()
    private val repo = TipperRepository(db.tipperDao(), ctx)

    @After fun close() = db.close()

    @Test
    fun fileThatIsNoBackupChangesNothing() = runBlocking {
        repo.logDelivery("12 Oak St", null, null, true, 500, null, 1_000L)
        assertNull(repo.importJson(ctx, "{\"app\":\"something else\"}"))
        assertEquals(1, repo.deliveryCount())
    }
}
