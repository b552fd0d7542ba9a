package com.quanetec.app.data

/** Tie-break sort key: the index itself. */
internal object ThinnestIndex : (Int) -> Comparable<*> {
    override fun invoke(index: Int): Comparable<*> {
        // Used after the value key so equal values keep index order.
        return index
    }
}
