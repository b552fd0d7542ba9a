package com.quanetec.app.ui.home

import android.app.Application
import com.quanetec.app.UiTree
import com.quanetec.app.ui.awaitUi
import com.quanetec.app.ui.showScreen
import com.quanetec.app.ui.testRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeScreenTest {
    @Test
    fun searchFindsAnAddress() {
        val repo = testRepository()
        runBlocking {
            repo.logDelivery("12 Maple Street", null, null, true, 300, null, 1_000L)
            repo.logDelivery("40 Birch Road", null, null, false, null, null, 2_000L)
        }
        val activity = showScreen { HomeScreen(onLog = {}, onHistory = {}, onMenu = {}) }
        awaitUi("both addresses") { UiTree.texts(activity).containsAll(listOf("12 Maple Street", "40 Birch Road")) }
        assertTrue(UiTree.texts(activity).any { it.startsWith("1 delivery · ") })

        UiTree.type(activity, "Search addresses", "maple")

        awaitUi("only the match") {
            val texts = UiTree.texts(activity)
            "12 Maple Street" in texts && "40 Birch Road" !in texts
        }
    }
}
