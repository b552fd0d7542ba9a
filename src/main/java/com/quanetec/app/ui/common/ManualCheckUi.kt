package com.quanetec.app.ui.common

import com.quanetec.app.data.UpdateChecker

/**
 * UI state for the manual "Check for updates" — kept off the composable so the
 * running and reset-after-result behaviour is unit-testable.
 * [result] is null until a check has completed.
 */
data class ManualCheckUi(
    val running: Boolean = false,
    val result: UpdateChecker.ManualResult? = null,
) {
    /** Begin a check, or null when one is already in flight (a double-tap is ignored). */
    fun tap(): ManualCheckUi? = if (running) null else ManualCheckUi(running = true)

    /** The check finished with [r] — release the button and show it. */
    fun done(r: UpdateChecker.ManualResult?): ManualCheckUi = ManualCheckUi(running = false, result = r)

    /** Button label: a spinner-ish cue while running, then back to the plain action. */
    val buttonLabel: String get() = if (running) "Checking…" else "Check for updates"
}
