package com.quanetec.app.capture

/**
 * Detects a re-offer of an engaged offer after a brief dismiss+return: the
 * same key comes back with no pay_line in between and within a bounded gap,
 * so the caller can fold it into the previous segment instead of opening a
 * new one.
 *
 * Pure (no Android, no IO): plain inputs for JUnit.
 */
object EngagedResume {

    /**
     * The previous segment as retained from the last commit. `segmentId` is
     * that segment's id (for the caller to fold into); `endedAt` its end ts.
     */
    data class Previous(
        val key: Long?,
        val segmentId: Long,
        val startedAt: Long,
        val endedAt: Long,
        val miles: Double,
        val hadPay: Boolean,
    )

    /**
     * Resume iff: the same non-null key fired on both sides; the previous
     * segment received no pay_line; it has a segment id to fold into; and
     * the gap since it ended is within [gapMs]. A null key on either side
     * never matches.
     */
    fun shouldResume(
        prev: Previous?,
        key: Long?,
        now: Long,
        gapMs: Long,
    ): Boolean {
        /**
         * Checked first so the key comparison below only ever sees two non-null keys.
         */
        if (prev == null || key == null || prev.key == null) return false
        if (prev.key != key) return false
        /**
         * An offer that already got a pay_line is finished, so its return opens a new segment.
         */
        if (prev.hadPay) return false
        if (prev.segmentId == 0L) return false   // nothing to fold into
        val gap = now - prev.endedAt
        /**
         * A negative gap (now before endedAt) never resumes. Both ends are inclusive: with gapMs
         * 30000, endedAt 1000 and now 31000 give gap 30000, which resumes; now 31001 does not.
         */
        return gap in 0..gapMs
    }
}
