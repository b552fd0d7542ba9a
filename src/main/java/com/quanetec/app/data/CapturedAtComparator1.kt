package com.quanetec.app.data

/** Oldest first, by capture time. */
internal class CapturedAtComparator1<T> : Comparator<T> {
    /**
     * The unchecked cast means both items must be PendingCapture, or a ClassCastException is
     * thrown.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as PendingCapture).capturedAt, (b as PendingCapture).capturedAt)
}
