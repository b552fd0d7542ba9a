package com.quanetec.app.ui.history

import android.app.Application
import com.quanetec.app.UiTree
import com.quanetec.app.ui.awaitUi
import com.quanetec.app.ui.showScreen
import com.quanetec.app.ui.testRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HistoryScreenTest {
    @Test
    fun editedTipIsSaved() {
        val repo = testRepository()
        val id = runBlocking { repo.logDelivery("9 Elm Court", null, null, true, 300, null, 5_000L) }
        val activity = showScreen { HistoryScreen(addressId = id, onBack = {}) }
        awaitUi("the delivery") { "$3.00" in UiTree.texts(activity) }

        UiTree.click(activity, "Edit delivery")
        UiTree.type(activity, "Tip amount", "6.25")
        UiTree.click(activity, "Save")

        awaitUi("the saved tip") { runBlocking { repo.entries(id).first() }.single().tipAmountCents == 625 }
        awaitUi("the new tip on screen") { "$6.25" in UiTree.texts(activity) }
    }
}
