package com.quanetec.app.ui.capture

import android.os.SystemClock

/**
 * Times a permission request so that a denial which came back without the user being asked can
 * be told apart from one the user chose.
 */
class PopupClock(private val now: () -> Long = SystemClock::elapsedRealtime) {

    /**
     * Negative means idle; any elapsed-realtime reading is zero or more.
     */
    private var startedAt = -1L

    val inFlight: Boolean get() = startedAt >= 0

    /** False if a request is already in flight — take no second timestamp, the first owns it. */
    fun tryStart(): Boolean {
        if (inFlight) return false
        startedAt = now()
        return true
    }

    /** True when this denial was silent. Either way the clock resets. */
    fun finish(denied: Boolean): Boolean {
        val started = startedAt
        startedAt = -1
        // A denial with no start recorded, as after cancelled(), is never called silent.
        return denied && started >= 0 && deniedWithoutAsking(now() - started)
    }

    /**
     * Drops the timestamp so the next tryStart() can begin fresh.
     */
    fun cancelled() {
        startedAt = -1
    }
}
