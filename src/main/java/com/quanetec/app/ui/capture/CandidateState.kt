package com.quanetec.app.ui.capture

/**
 * Assignment state of a candidate on the capture screen.
 */
enum class CandidateState {
    /**
     * AVAILABLE means the candidate is not assigned to anything yet.
     */
    AVAILABLE,
    /**
     * Assigned to the current capture.
     */
    ASSIGNED_HERE,
    ASSIGNED_ELSEWHERE,
}
