package com.quanetec.app.ui.capture

import android.app.Application
import com.quanetec.app.UiTree
import com.quanetec.app.ui.awaitUi
import com.quanetec.app.ui.showScreen
import com.quanetec.app.ui.testRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecentOffersScreenTest {
    @Test
    fun switchingAnOfferAlertOnFlagsTheAddress() {
        val repo = testRepository()
        runBlocking { repo.recordSeenOffer("58 Spruce Avenue", "Pizza Spot", 725, 3.4, System.currentTimeMillis()) }
        val activity = showScreen { RecentOffersScreen(onBack = {}) }
        awaitUi("the offer") { UiTree.texts(activity).any { "58 Spruce Avenue" in it } }

        UiTree.click(activity, "Offer alert off")

        awaitUi("the address flagged") { runBlocking { repo.warnStateFor("58 Spruce Avenue") }?.warnOnOffer == true }
        awaitUi("the switch on") { "Offer alert on" in UiTree.texts(activity) }
    }
}
