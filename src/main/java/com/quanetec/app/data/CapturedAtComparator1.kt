package com.quanetec.app.data

/** Oldest first, by capture time. */
internal class CapturedAtComparator1 : Comparator<PendingCapture> {
    override fun compare(a: PendingCapture, b: PendingCapture): Int = compareValues(a.capturedAt, b.capturedAt)
}
