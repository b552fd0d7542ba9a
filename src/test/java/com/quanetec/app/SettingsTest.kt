package com.quanetec.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.quanetec.app.capture.WaitNotifier
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.ui.testRepository
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val repo get() = ServiceLocator.repository

    /** Each test over a database of its own (the app's singletons outlive each test's application). */
    @Before fun freshDatabase() { testRepository() }

    private fun logOne() = runBlocking {
        repo.logDelivery("12 Elm St", null, null, tipped = true, tipAmountCents = 500, note = null, timestamp = 1_700_000_000_000)
    }

    /** Answers the document picker the screen just opened with [uri], as the system would. */
    private fun pick(activity: Activity, uri: Uri) {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        UiTree.idle()
    }

    @Test
    fun switchSetsWhatItsNotifierReads() {
        val activity = Launch.open("capture_setup")
        UiTree.click(activity, "Waiting timer")
        assertFalse(WaitNotifier.isEnabled(activity))
    }

    @Test
    fun updateCheckOfflineSaysItCouldNotCheck() {
        val activity = Launch.open("capture_setup")
        UiTree.click(activity, "Check for updates")
        UiTree.waitFor(activity, "Couldn't reach the website. Try again later.", 20_000)
    }

    @Test
    fun exportThenImportRestoresTheRows() {
        logOne()
        val activity = Launch.open("capture_setup")
        val doc = Uri.parse("content://documents/backup.json")
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(doc, saved)
        UiTree.click(activity, "Export")
        pick(activity, doc)
        UiTree.waitFor(activity, "Backup saved.")
        runBlocking { repo.clearAllData(activity) }
        assertEquals(0, runBlocking { repo.deliveryCount() })
        shadowOf(activity.contentResolver).registerInputStream(doc, ByteArrayInputStream(saved.toByteArray()))
        UiTree.click(activity, "Import")
        pick(activity, doc)
        UiTree.waitFor(activity, "Restored 1 deliveries.")
        assertEquals(1, runBlocking { repo.deliveryCount() })
    }

    @Test
    fun demoDataThenRestoreRealDataBringsBackWhatWasThere() {
        logOne()
        val activity = Launch.open("capture_setup")
        UiTree.click(activity, "Load demo data")
        UiTree.waitFor(activity, "Demo data loaded")
        assertNotEquals(1, runBlocking { repo.deliveryCount() })
        UiTree.click(activity, "Restore my real data")
        UiTree.waitFor(activity, "Restored 1 deliveries.")
        assertEquals(1, runBlocking { repo.deliveryCount() })
    }
}
