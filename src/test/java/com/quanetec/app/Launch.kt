package com.quanetec.app

import android.content.Intent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.coroutines.ContinuationInterceptor

/**
 * The start command (README), run as a test: under Robolectric, the host here, it starts TipperApp and
 * MainActivity, opens the route given as -Droute (default: the start destination; history/N opens
 * address N), prints the texts on the screen and writes target/start-<route>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val route = System.getProperty("route")?.takeIf { it.isNotBlank() }
        val activity = open(route)
        println("Texts on screen:")
        UiTree.texts(activity).forEach { println("  $it") }
        println("Screenshot: " + UiTree.screenshot(activity, "start-" + (route ?: "start").replace('/', '-')).absolutePath)
    }

    companion object {
        /** MainActivity as the host starts it; with [route], carrying the intent that opens that destination. */
        fun open(route: String? = null): MainActivity {
            unstickMainDispatcher()
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            if (route != null) {
                val history = route.startsWith("history/")
                val pattern = if (history) "history/{addressId}" else route
                // The nav graph has no route of its own (id 0); a destination's id is its route's hash.
                intent.putExtra(NavController.KEY_DEEP_LINK_IDS, intArrayOf(0, "android-app://androidx.navigation/$pattern".hashCode()))
                if (history) intent.putExtra(NavController.KEY_DEEP_LINK_EXTRAS, bundleOf("addressId" to route.substringAfter('/').toLong()))
            }
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            UiTree.idle(1000)
            return activity
        }

        /**
         * Compose's main dispatcher lives as long as the JVM, but Robolectric empties the main looper after each test:
         * work of an earlier test that resumed after its last idle left the dispatcher waiting for a message that is
         * gone, and nothing dispatched to it ran again. Drops that stale work.
         */
        private fun unstickMainDispatcher() {
            UiTree.idle()
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
            synchronized(field("lock").get(d)!!) {
                if (!field("scheduledTrampolineDispatch").getBoolean(d)) return
                (field("toRunTrampolined").get(d) as MutableCollection<*>).clear()
                (field("toRunOnFrame").get(d) as MutableCollection<*>).clear()
                field("scheduledTrampolineDispatch").setBoolean(d, false)
                field("scheduledFrameDispatch").setBoolean(d, false)
            }
        }
    }
}
