package com.quanetec.app.capture

/**
 * Lets each identity key through once per run; [onRunEnded] starts a new run.
 */
class StoreSightingGuard {
    private val seen = LinkedHashSet<String>()

    val recordedThisRun: Int get() = seen.size

    /**
     * add() returns false for a key already in the set, so repeats within one run are rejected.
     */
    fun firstSightingInRun(identityKey: String): Boolean = seen.add(identityKey)

    fun onRunEnded() = seen.clear()
}
