package com.quanetec.app.data

/** Tie-break sort key: the index itself. */
internal object OverIndex : (Int) -> Comparable<*> {
    override fun invoke(index: Int): Comparable<*> {
        // Secondary key that keeps equal timestamps in index order.
        return index
    }
}
