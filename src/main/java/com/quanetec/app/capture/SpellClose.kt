package com.quanetec.app.capture

/**
 * Decides how a spell closes: its end time, its location, and which pause gaps fall
 * inside it. Every path except [Path.OFFER] and [Path.HELD_RELEASE] ends the spell at the
 * last idle sighting rather than at `now`, falling back to [spellStart] when none was seen.
 */
object SpellClose {
    /** Why a spell is closing. */
    enum class Path { OFFER, HELD_RELEASE, WATCHDOG, STALE_IDLE, MISSED_OFFER }

    /**
     * [heldEndAt] is where a [Path.HELD_RELEASE] close ends the spell.
     */
    fun endAt(path: Path, now: Long, lastIdleSeenAt: Long, spellStart: Long, heldEndAt: Long): Long = when (path) {
        Path.OFFER -> now
        Path.HELD_RELEASE -> heldEndAt
        // Zero means no idle sighting, so the spell collapses to its start instead of running on
        // to now.
        Path.WATCHDOG, Path.STALE_IDLE, Path.MISSED_OFFER -> if (lastIdleSeenAt != 0L) lastIdleSeenAt else spellStart
    }

    /**
     * The reading the spell is placed at: the current one for an offer, the held one for a
     * held release, the idle one for the other paths. Any reading may be missing.
     */
    fun location(
        path: Path,
        nowReading: Pair<Double, Double>?,
        idleReading: Pair<Double, Double>?,
        heldReading: Pair<Double, Double>?,
    ): Pair<Double, Double>? = when (path) {
        Path.OFFER -> nowReading
        Path.HELD_RELEASE -> heldReading
        Path.WATCHDOG, Path.STALE_IDLE, Path.MISSED_OFFER -> idleReading
    }

    /**
     * True for the paths where the spell was given up on rather than closed by an event.
     */
    fun gaveUp(path: Path): Boolean {
        // MISSED_OFFER ends like these paths but is not counted as given up; OFFER and
        // MISSED_OFFER both return false.
        return path == Path.HELD_RELEASE || path == Path.WATCHDOG || path == Path.STALE_IDLE
    }

    data class Gap(val startAt: Long, val endAt: Long?, val kind: String)

    /**
     * The closed gaps clipped to the spell end (open ones run to it, empty ones dropped),
     * plus the still-open pause, if any, as a `paused` gap up to [endAt].
     */
    fun inside(closed: List<Gap>, openPauseStart: Long, endAt: Long): List<Gap> {
        /**
         * An open gap runs to endAt, and a gap is dropped when its clipped end is at or before its
         * start; [100, 900] with endAt 500 becomes [100, 500].
         */
        val kept = closed.mapNotNull { g -> val e = minOf(g.endAt ?: endAt, endAt).takeIf { it > g.startAt }; e?.let { Gap(g.startAt, it, g.kind) } }.toMutableList()
        /**
         * Zero means no open pause. The pause is added only when it began before the spell end.
         */
        if (openPauseStart != 0L && endAt > openPauseStart) kept.add(Gap(openPauseStart, endAt, "paused"))
        return kept
    }

    /** Sum of gap durations (a gap without an end counts zero). */
    fun uncountedMs(inside: List<Gap>): Long = inside.sumOf { (it.endAt ?: it.startAt) - it.startAt }

    /**
     * The gap rows for this spell, with a `held_tail` row from [endAt] to [heldTailEnd]
     * appended when that tail lies after the end.
     */
    fun rows(inside: List<Gap>, endAt: Long, heldTailEnd: Long): List<Gap> = if (heldTailEnd != 0L && heldTailEnd > endAt) inside + Gap(endAt, heldTailEnd, "held_tail") else inside
}
