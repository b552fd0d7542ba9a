package com.quanetec.app.capture

/**
 * The whole-dash ending edge: true only on the presentation where the dash-ended screen comes on
 * after not being on. Pure: the scheduling lives elsewhere.
 */
class DashEndEdge {
    /**
     * Starts false, so a dash-ended screen on the very first presentation counts as arriving.
     */
    private var onScreen = false

    /** observe one presentation; true = the dash-ended screen just arrived. */
    fun entering(dashEndedScreen: Boolean, loadingTransient: Boolean): Boolean {
        // a loading transient neither arms nor changes what is on screen
        if (loadingTransient) return false
        // Fires only on a false-to-true change; repeated presentations of the same screen return
        // false.
        val arm = dashEndedScreen && !onScreen
        onScreen = dashEndedScreen
        return arm
    }
}
