package com.quanetec.app.data

/**
 * Same ordering as CapturedAtComparator1: oldest capture first, with a cast that throws for
 * non-PendingCapture items.
 */
internal class CapturedAtComparator2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as PendingCapture).capturedAt, (b as PendingCapture).capturedAt)
}
