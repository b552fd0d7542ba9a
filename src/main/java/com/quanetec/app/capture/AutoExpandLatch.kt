package com.quanetec.app.capture

/** The auto-expand contract: once per sheet. The latch is spent by
 * [exhausted] and reset when the sheet goes away. */
internal class AutoExpandLatch {
    /**
     * The latch is not synchronized, so all calls for one sheet should come from the same thread.
     */
    private var spent = false

    /** True until [exhausted] is called for the current sheet. */
    fun mayStart(): Boolean = !spent

    fun exhausted() { spent = true }

    /** The sheet is gone; the next one may expand again. */
    fun sheetGone() { spent = false }
}
