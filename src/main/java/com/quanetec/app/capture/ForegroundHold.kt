package com.quanetec.app.capture

/**
 * The arbiter for the accessibility service's single Android foreground-service
 * slot ([android.accessibilityservice.AccessibilityService.startForeground] is
 * last-call-wins: there is exactly one slot, so as soon as any of the
 * service's three capture phases wants it, it can evict another one).
 *
 * Three phases can each need to hold the slot, at different priorities:
 *  - [TAG_DELIVERY] — engaged-delivery miles. Highest priority, evicts both of
 *    the others.
 *  - [TAG_DASH] — the whole-dash mileage backstop. Above screen recording.
 *  - [TAG_SCREEN] — screen recording. Lowest priority; shown only when
 *    nothing more specific holds the slot.
 *
 * **Important: this object holds no references to
 * [android.accessibilityservice.AccessibilityService].** Every caller passes
 * the service at use time instead — this holder belongs to the process and
 * outlives any one service attachment, so storing one here would leak it.
 *
 * The returned [Release] (and the nullable owner return of [acquire]) describe
 * what should be *shown/started* — never executed here. Callers, at the
 * service call-site, are responsible for actually invoking
 * `startForeground`/`stopForeground`. That keeps this decision logic pure,
 * with no Android dependency at all.
 */
object ForegroundHold {
    // Descriptive tags rather than magic ints, so logs stay readable.
    const val TAG_DASH = "dash"
    const val TAG_SCREEN = "screen"
    const val TAG_DELIVERY = "delivery"

    /**
     * One id for every tag, so each startForeground replaces the previous phase's notification
     * instead of adding a second one.
     */
    const val NOTIF_ID = 102

    /**
     * Insertion order matters: maxByOrNull keeps the first element with the highest rank, so two
     * unknown tags both ranked 0 resolve to whichever was added first.
     */
    private val held = LinkedHashSet<String>()

    /**
     * What a [release] call (or a phase's natural end) means for the slot:
     *  - [Show] — another phase still holds it and is now the winner: re-run
     *    `startForeground` with that phase's notification instead of demoting.
     *  - [Demote] — this release emptied the holder set entirely:
     *    `stopForeground` and let the process be eligible for reclaim.
     *  - [Nothing] — `tag` wasn't an active holder to begin with (a stray or
     *    duplicate release call): no-op, the slot is already in whatever
     *    state it was in.
     */
    sealed interface Release {
        data class Show(val tag: String) : Release
        data object Demote : Release
        data object Nothing : Release
    }

    /** True exactly while there is at least one held tag not yet [release]d — i.e. a slot owner exists. */
    val isHeld: Boolean
        get() = held.isNotEmpty()

    /**
     * Snapshot (a copy — mutating the returned set never affects the real
     * holder set) of every tag currently active. [isHeld] alone only says
     * *a* slot owner exists, not *which* tags made it.
     */
    val holders: Set<String>
        get() = held.toSet()

    /** The current slot owner: highest priority wins, the earliest-added tag on a tie. Null when nothing is held. */
    fun owner(): String? = held.maxByOrNull { priority(it) }

    /**
     * Registers [tag] as a phase that wants the slot. Returns the new
     * effective owner if it differs from the previous one — the call-site
     * uses a non-null return to know it should (re-)issue `startForeground`
     * with that tag's notification. Returns null when nothing visibly
     * changed (this tag is already the owner, or a lower-priority tag
     * arrived while a higher one is already the visible owner).
     */
    fun acquire(tag: String): String? {
        val beforeOwner = owner()
        held.add(tag)
        val afterOwner = owner()
        // A first acquire on an empty set always returns its tag, since the owner goes from null
        // to that tag; re-acquiring the current owner returns null because the set ignores the
        // duplicate.
        return if (afterOwner != beforeOwner || afterOwner == null) afterOwner else null
    }

    /**
     * Releases [tag]. See [Release] for what each outcome means for the
     * caller; this method never calls `startForeground`/`stopForeground`
     * itself.
     */
    fun release(tag: String): Release {
        // remove returns false for a tag not in the set, so a second release of the same tag
        // yields Nothing rather than a fresh Show or Demote.
        if (!held.remove(tag)) return Release.Nothing
        val newOwner = owner()
        return if (newOwner == null) Release.Demote else Release.Show(newOwner)
    }

    /**
     * Drops every held tag back to the no-owner starting state without
     * returning a [Release] action — for tearing everything down at once
     * rather than releasing one tag at a time.
     */
    fun clear() {
        // Unlike release, this gives the caller no Demote, so any notification already shown stays
        // until the caller stops it.
        held.clear()
    }

    // The rank owner() reduces over: screen < dash < delivery; unknown tags rank lowest.
    private fun priority(tag: String): Int = when (tag) {
        TAG_DELIVERY -> 3
        TAG_DASH -> 2
        TAG_SCREEN -> 1
        else -> 0
    }
}
