package com.quanetec.app.capture

/**
 * The in-memory set of offer groups reported as unassigned.
 */
object UnassignedOffers {

    // Retention window: entries past it are dropped on the next add.
    private const val KEEP_MS = 24L * 60 * 60 * 1000

    private val groups = LinkedHashSet<Long>()

    @Synchronized
    fun add(groupId: Long, nowMs: Long = System.currentTimeMillis()) {
        // Expiry runs only on add, so snapshot can still return stale entries until the next add.
        groups.removeAll { nowMs - it > KEEP_MS }
        groups.add(groupId)
    }

    /** Same contract as [add], for several groups at once. */
    @Synchronized
    fun addAll(groupIds: Set<Long>, nowMs: Long = System.currentTimeMillis()) {
        // Every id in the batch is checked against the same nowMs.
        for (group in groupIds) add(group, nowMs)
    }

    /** Every unassigned group on record, unfiltered by expiry. */
    @Synchronized
    fun snapshot(): Set<Long> = groups.toSet()

    /** Test-only reset between cases. */
    @Synchronized
    internal fun clearForTest() {
        groups.clear()
    }
}
