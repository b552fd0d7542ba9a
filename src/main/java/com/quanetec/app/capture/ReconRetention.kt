package com.quanetec.app.capture

/**
 * Pure retention planning for capture archives: given the archives on disk,
 * which to delete — aged out, or over the size ceiling.
 */
internal object ReconRetention {

    /** One archive's name, size and timestamp. */
    data class Archive(val name: String, val sizeBytes: Long, val stampMs: Long)

    /** What to delete, split by the reason it was chosen. */
    data class Plan(val expired: List<Archive>, val overCeiling: List<Archive>) {
        /**
         * Expired archives come first, then the over-ceiling ones in oldest-first order.
         */
        val all: List<Archive> get() = expired + overCeiling
        val isEmpty: Boolean get() = expired.isEmpty() && overCeiling.isEmpty()
    }

    /**
     * Which of [archives] to delete.
     *
     * Age first, then size: archives older than [retentionDays] are expired; of
     * the rest, the oldest go until the remaining total fits [ceilingBytes].
     */
    fun plan(archives: List<Archive>, nowMs: Long, retentionDays: Int, ceilingBytes: Long): Plan {
        // The Long multiplier widens the day count before multiplying, so large values do not
        // overflow Int. Seven days puts the cutoff 604,800,000 ms before now; an archive stamped
        // exactly at the cutoff survives.
        val cutoff = nowMs - retentionDays * 86_400_000L
        val (expired, surviving) = archives.partition { it.stampMs < cutoff }
        // Oldest first, so the newest archives are the ones kept.
        val byAge = surviving.sortedBy { it.stampMs }
        val over = mutableListOf<Archive>()
        var remaining = byAge.sumOf { it.sizeBytes }
        for (archive in byAge) {
            // Deletion stops at the first fit, so the newest archives are kept. A ceiling of zero
            // or below deletes every survivor.
            if (remaining <= ceilingBytes) break
            over.add(archive)
            remaining -= archive.sizeBytes
        }
        return Plan(expired, over)
    }
}
