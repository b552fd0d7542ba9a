package com.quanetec.app.data

/** Sort key for a dash day at the given index: the day's third (Double) component. */
internal class ThinnestValue(val dashDays: ArrayList<Triple<Long, Long, Double>>) : (Int) -> Comparable<*> {
    override fun invoke(index: Int): Comparable<*> {
        // Throws IndexOutOfBoundsException for an index outside dashDays.
        return dashDays[index].third
    }
}
