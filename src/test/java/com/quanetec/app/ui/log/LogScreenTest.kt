package com.quanetec.app.ui.log

import android.app.Application
import com.quanetec.app.UiTree
import com.quanetec.app.ui.awaitUi
import com.quanetec.app.ui.showScreen
import com.quanetec.app.ui.testRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogScreenTest {
    @Test
    fun loggedDeliveryAppearsInItsHistory() {
        val repo = testRepository()
        var saved = false
        val activity = showScreen { LogScreen(onBack = { saved = true }) }
        UiTree.type(activity, "Address", "7 Cedar Lane")
        UiTree.click(activity, "Tipped")
        UiTree.type(activity, "Tip amount", "4.50")
        UiTree.type(activity, "Store (optional)", "Noodle Bar")
        UiTree.click(activity, "Save delivery")
        awaitUi("the save") { saved }

        val address = runBlocking { repo.addresses("7 Cedar Lane").first() }.single()
        val entry = runBlocking { repo.entries(address.id).first() }.single()
        assertEquals(450, entry.tipAmountCents)
        assertEquals("Noodle Bar", entry.storeName)
    }

    @Test
    fun emptyOrBadTipAmountIsRefused() {
        val repo = testRepository()
        val activity = showScreen { LogScreen(onBack = {}) }
        UiTree.type(activity, "Address", "3 Willow Court")
        UiTree.click(activity, "Tipped")
        UiTree.click(activity, "Save delivery")
        assertTrue("Enter the tip amount." in UiTree.texts(activity))

        UiTree.type(activity, "Tip amount", "4,5x")
        UiTree.click(activity, "Save delivery")
        assertTrue("Enter an amount like 3.50." in UiTree.texts(activity))
        UiTree.idle(500)
        assertEquals(emptyList<Any>(), runBlocking { repo.addresses("3 Willow Court").first() })
    }
}
