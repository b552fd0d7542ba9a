package com.quanetec.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun startsAtTheSetupGateWhileCaptureIsOff() {
        val activity = Launch.open()
        val texts = UiTree.texts(activity)
        assertTrue(texts.toString(), "Set up Tipper" in texts && "Read the Dasher screen" in texts)
    }

    /** Pixels in the trailing badge slot of a drawer row that differ from the row's own background. */
    private fun endSlotInk(bmp: Bitmap, row: Rect, density: Float): Int {
        val bg = bmp.getPixel(row.left + (8 * density).toInt(), row.centerY())
        var ink = 0
        for (x in row.right - (64 * density).toInt() until row.right - (8 * density).toInt())
            for (y in row.top until row.bottom) if (bmp.getPixel(x, y) != bg) ink++
        return ink
    }

    @Test
    fun drawerLocksPaidEntriesAndGoesToARoute() {
        // Insights is locked, so its route shows the upgrade screen, whose menu opens the drawer.
        val activity = Launch.open("insights")
        UiTree.click(activity, "Menu")
        UiTree.idle(1000)
        val bmp = UiTree.bitmap(activity)
        val density = activity.resources.displayMetrics.density
        for (paid in listOf("Insights", "Where to wait", "Tip map", "Offer speed")) {
            assertTrue("no lock on $paid", endSlotInk(bmp, UiTree.bounds(activity, paid), density) > 20)
        }
        assertEquals(0, endSlotInk(bmp, UiTree.bounds(activity, "Proof camera"), density))
        UiTree.click(activity, "Settings")
        UiTree.waitFor(activity, "Edit zones")
    }

    @Test
    fun helpEmailWithNoMailAppLeavesTheDialogOpen() {
        val activity = Launch.open("insights")
        UiTree.click(activity, "Menu")
        UiTree.idle(1000)
        UiTree.click(activity, "Help & community")
        UiTree.waitFor(activity, "Email help & feedback")
        // No app here takes a mailto link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        UiTree.click(activity, "Email help & feedback")
        UiTree.waitFor(activity, "Ask a question, leave feedback, or follow Tipper.")
    }

    @Test
    fun paidRouteShowsUpgradeWhoseButtonOpensTheLicence() {
        val activity = Launch.open("map")
        UiTree.waitFor(activity, "Tip map comes with a subscription")
        UiTree.click(activity, "I already have a key")
        UiTree.waitFor(activity, "License key")
    }

    @Test
    fun homesLogButtonStaysAboveTheUpdateNotice() {
        // A newer version that an earlier check recorded just now, so this start fetches nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences("tipper_updates", Context.MODE_PRIVATE).edit()
            .putLong("lastCheckAt", System.currentTimeMillis()).putString("latestVersion", "9.0").commit()
        val activity = Launch.open("home")
        UiTree.waitFor(activity, "Update available")
        assertTrue(UiTree.bounds(activity, "Log delivery").bottom <= UiTree.bounds(activity, "Download").top)
    }
}
