package com.quanetec.app.capture

/**
 * The warn-only sweep's pure core: turns one scope's addresses into at most one warning.
 * Stops at the first first-sighting for which [run]'s `warn` returns true; addresses
 * already seen are counted as skipped.
 */
object WarnSweep {
    data class Result(val warned: String?, val skipped: Int, val evaluated: Int) {
        val showed: Boolean get() = warned != null
    }

    /** Addresses are visited in list order. */
    fun run(
        scope: String,
        streets: List<String>,
        guard: WarnGuard,
        warn: (address: String) -> Boolean,
    ): Result {
        var skipped = 0
        var evaluated = 0
        for (address in streets) {
            // Keyless addresses land here too and are counted as skipped, not only repeats.
            if (!guard.firstSighting(scope, address)) { skipped++; continue }
            // The warned address is included in the count. Addresses after it are never offered to
            // the guard, so they stay unseen for a later run.
            evaluated++
            if (warn(address)) return Result(address, skipped, evaluated)
        }
        return Result(null, skipped, evaluated)
    }
}
