package com.quanetec.app.capture

/**
 * Detects the screen that means "you've been taken off this order": the modal header
 * "You've been unassigned from this order".
 *
 * The modal stays on screen and is re-read every frame, so this latches: it fires once when the text
 * appears and re-arms only after the text has left the node tree.
 */
class UnassignSignal {

    private var onScreen = false

    /**
     * @return true exactly once per appearance of the confirmation — only on the edge where it goes from
     *   absent to present, never on the repeated frames that follow while it stays up.
     *
     * @param loadingTransient true when the frame is a loading transient; such frames return false and
     *   leave the latch untouched.
     */
    fun onFrame(nodes: List<CapturedNode>, loadingTransient: Boolean): Boolean {
        // If a transient frame cleared the latch, the confirmation would fire again once loading
        // ends while the modal is still up.
        if (loadingTransient) return false

        val present = isConfirmation(nodes)
        // This fires only on the absent-to-present edge. Storing present afterwards re-arms the
        // latch only after a frame without the text.
        val fire = present && !onScreen
        onScreen = present
        return fire
    }

    companion object {
        private const val CONFIRMATION = "You've been unassigned from this order"

        /** What goes in the ledger and the pill: a closed set, never Uber's sentence. */
        const val REASON_UNASSIGNED = "unassigned_on_screen"

        /**
         * The match is exact after trimming, so any change in wording or case stops detection.
         */
        fun isConfirmation(nodes: List<CapturedNode>): Boolean =
            nodes.any { it.text?.trim() == CONFIRMATION }
    }
}
