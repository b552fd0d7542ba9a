package com.quanetec.app.capture

import android.content.Context

/**
 * Records when the service last did its work, so a stalled service can be told apart
 * from one that is merely enabled.
 */
object ServiceHealth {
    private const val PREFS = "tipper_health"
    private const val KEY_LAST_ALIVE = "lastAliveAt"

    /** Stores the current time as the last sign of life. */
    fun beat(context: Context) {
        // apply() writes asynchronously, so a crash right after a beat may lose it; a read in the
        // same process still sees it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_ALIVE, System.currentTimeMillis()).apply()
    }

    /** 0 = never beat. */
    fun lastAlive(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_ALIVE, 0L)
}
