package com.quanetec.app.data

/** Same ordering as CapturedAtComparator1: oldest capture first. */
internal class CapturedAtComparator2 : Comparator<PendingCapture> {
    override fun compare(a: PendingCapture, b: PendingCapture): Int = compareValues(a.capturedAt, b.capturedAt)
}
