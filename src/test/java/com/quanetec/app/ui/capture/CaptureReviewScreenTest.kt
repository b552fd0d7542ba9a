package com.quanetec.app.ui.capture

import android.app.Application
import com.quanetec.app.UiTree
import com.quanetec.app.data.PendingCapture
import com.quanetec.app.data.TipperDatabase
import com.quanetec.app.ui.awaitUi
import com.quanetec.app.ui.showScreen
import com.quanetec.app.ui.testRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CaptureReviewScreenTest {
    @Test
    fun pendingCaptureAssignedATipLeavesTheInbox() {
        val repo = testRepository()
        val dao = TipperDatabase.getInstance(RuntimeEnvironment.getApplication()).tipperDao()
        runBlocking {
            dao.insertPending(
                PendingCapture(
                    capturedAt = 7_000L, storeKey = "taco place", storeLabel = "Taco Place",
                    customerName = null, displayAddress = "21 Oak Way",
                ),
            )
        }
        val activity = showScreen { CaptureReviewScreen(onBack = {}) }
        awaitUi("the pending card") { "21 Oak Way" in UiTree.texts(activity) }

        UiTree.type(activity, "Tip", "5.00")
        UiTree.click(activity, "Save to history")

        awaitUi("the card to leave") { "21 Oak Way" !in UiTree.texts(activity) }
        val address = runBlocking { repo.addresses("21 Oak Way").first() }.single()
        assertEquals(500, runBlocking { repo.entries(address.id).first() }.single().tipAmountCents)
    }
}
