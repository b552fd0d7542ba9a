package com.quanetec.app.capture

/**
 * Breadcrumb recorder for the wait layer — pure decision logic fed by the service. The
 * caller passes the fresh fix and the pause flag; while paused [offer] records nothing
 * and does not advance the cadence.
 */
class WaitTrail(private val intervalMs: Long = DEFAULT_INTERVAL_MS) {

    data class Fix(val latitude: Double, val longitude: Double, val speedMps: Float?, val accuracyM: Float? = null)
    data class Crumb(
        val observedAt: Long,
        val latitude: Double,
        val longitude: Double,
        val speedMps: Float?,
        val positionSource: String,
        val accuracyM: Float? = null,
    )

    private val crumbs = ArrayList<Crumb>()
    private var lastAt = 0L
    private var inherited: String? = null

    /** A wait spell opens: crumbs recorded by [offer] are tagged [inheritedFrom] until it is cleared. */
    fun startSpell(inheritedFrom: String?) {
        inherited = inheritedFrom
    }

    /**
     * A fast fix (4 m/s or more) ends any open inheritance, so later crumbs are tagged
     * "chosen". Returns true when a crumb was recorded.
     */
    fun offer(now: Long, paused: Boolean, fix: Fix?): Boolean {
        val speedMps = fix?.speedMps
        // This check runs before the pause and null checks, so a fast fix ends the inheritance
        // even while paused or when nothing is recorded.
        if (inherited != null && speedMps != null && speedMps >= 4f) {
            inherited = null
        }
        if (paused || fix == null) return false
        // Once the cap is reached, nothing more is recorded and the cadence stays put until drain
        // or clear empties the list.
        if (crumbs.size >= MAX_CRUMBS) return false
        // A clock that went backwards re-anchors the cadence instead of gating every offer
        // until it catches up with the last recorded time.
        if (lastAt != 0L && now < lastAt) lastAt = 0L
        // A zero lastAt means there is no anchor, so the first fix records at once. With the 60 s
        // default, a fix 30 s after the last crumb is refused.
        if (lastAt != 0L && now - lastAt < intervalMs) return false
        // Crumbs outside an inherited spell are tagged "chosen".
        crumbs.add(Crumb(now, fix.latitude, fix.longitude, fix.speedMps, inherited ?: "chosen", fix.accuracyM))
        lastAt = now
        return true
    }

    /** True while crumbs of the open spell are tagged with an inherited (non-chosen) [Crumb.positionSource]. */
    val isInherited: Boolean get() = inherited != null

    /** Copy of the recorded crumbs, leaving them in place. */
    fun snapshot(): List<Crumb> = ArrayList(crumbs)

    /**
     * Unlike clear, this keeps the spell's inheritance. It resets the cadence, so the next
     * accepted fix records at once.
     */
    fun drain(): List<Crumb> {
        val out = ArrayList<Crumb>(crumbs)
        crumbs.clear()
        lastAt = 0L
        return out
    }

    /**
     * This also ends any open spell, so later crumbs are tagged "chosen" until startSpell runs
     * again.
     */
    fun clear() {
        crumbs.clear()
        lastAt = 0L
        inherited = null
    }

    val size: Int get() = crumbs.size

    companion object {
        const val DEFAULT_INTERVAL_MS = 60_000L
        const val MAX_CRUMBS = 500
        // Results of [dropoffAnchor].
        const val ANCHOR_DELIVERY = "delivery"
        const val ANCHOR_ENGAGED = "engaged"
        const val ANCHOR_BOTH = "both"
        const val ANCHOR_NONE = "none"

        /** How long after a stop the dropoff anchor still applies. */
        const val DROPOFF_WINDOW_MS = 60_000L

        /** How long after the delivery screen was seen it still anchors a spell. */
        const val DELIVERY_SCREEN_TO_IDLE_MS = 60_000L

        /**
         * Whether a looking event should stamp "the delivery screen was seen now": true when
         * the delivery was parsed, or the nodes show one of the known delivery-screen view ids
         * or texts, or [CompletionParser] recognises a completion screen.
         */
        fun stampsDeliveryScreen(nodes: List<CapturedNode>, deliveryParsed: Boolean): Boolean =
            deliveryParsed ||
                nodes.any {
                    // Checks are short-circuited, so CompletionParser runs only when none of the
                    // cheaper node tests match.
                    it.viewId == "bottom_sheet_address_line_1" || it.viewId == "bottom_sheet_task_title"
                } ||
                nodes.any { it.text?.trim().equals("Pickup from", ignoreCase = true) } ||
                nodes.any { it.text?.trim().equals("Complete delivery", ignoreCase = true) } ||
                nodes.any {
                    it.viewId == "title" && it.text?.trim().equals("Take photo", ignoreCase = true)
                } ||
                CompletionParser.isCompletionScreen(nodes)

        /**
         * Source a new spell inherits: "dropoff" when [dropoffAnchor] finds any anchor,
         * otherwise "dash_start" when a dash start is pending, otherwise null.
         */
        fun inheritedSource(
            engagedOpen: Boolean,
            lastStoppedAt: Long,
            now: Long,
            dashStartPending: Boolean,
            dropoffWindowMs: Long = DROPOFF_WINDOW_MS,
            lastDeliveryScreenAt: Long = 0L,
            deliveryToIdleMs: Long = DELIVERY_SCREEN_TO_IDLE_MS,
        ): String? = if (dropoffAnchor(engagedOpen, lastStoppedAt, lastDeliveryScreenAt, now,
                dropoffWindowMs, deliveryToIdleMs) != ANCHOR_NONE) {
            "dropoff"
        } else if (dashStartPending) {
            "dash_start"
        } else {
            null
        }

        /**
         * Which signals anchor the dropoff: engaged (an open dash, or a stop within
         * [dropoffWindowMs]), the delivery screen (seen within [deliveryToIdleMs]), both, or none.
         */
        fun dropoffAnchor(
            engagedOpen: Boolean,
            lastStoppedAt: Long,
            lastDeliveryScreenAt: Long,
            now: Long,
            dropoffWindowMs: Long = DROPOFF_WINDOW_MS,
            deliveryToIdleMs: Long = DELIVERY_SCREEN_TO_IDLE_MS,
        ): String {
            val viaEngaged = engagedOpen ||
                (lastStoppedAt != 0L && now - lastStoppedAt in 0L..dropoffWindowMs)
            val viaScreen =
                lastDeliveryScreenAt != 0L && now - lastDeliveryScreenAt in 0L..deliveryToIdleMs
            return when {
                viaEngaged && viaScreen -> ANCHOR_BOTH
                viaEngaged -> ANCHOR_ENGAGED
                viaScreen -> ANCHOR_DELIVERY
                else -> ANCHOR_NONE
            }
        }
    }
}
