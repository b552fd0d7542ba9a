package com.quanetec.app.data

/**
 * Maps a captured tip amount onto tip entries' (tipped, tipAmountCents) pair
 * via [fromEnteredAmount]: an unknown entry stores nulls (it must never claim
 * !tipped), a positive amount marks tipped, zero marks not-tipped-with-amount,
 * and a negative amount coerces to a plain no-tip.
 */
data class TipRecord(val tipped: Boolean?, val amountCents: Int?) {
    companion object {
        /**
         * Only a null amount yields a null tipped flag. For example, 250 gives (true, 250), while
         * 0 and -5 both give (false, 0).
         */
        fun fromEnteredAmount(cents: Int?): TipRecord = when {
            cents == null -> TipRecord(null, null)   // unknown: contradiction-free
            cents > 0 -> TipRecord(true, cents)
            else -> TipRecord(false, 0)              // zero/negative coerce to no-tip
        }
    }
}
