package com.quanetec.app.data

/** Orders map entries by their Long key. */
class EntryKeyComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Throws ClassCastException if either argument is not a Map.Entry; key types beyond Long
        // are not checked at runtime.
        val key1 = (o1 as Map.Entry<Long, *>).key
        val key2 = (o2 as Map.Entry<Long, *>).key
        return compareValues(key1, key2)
    }
}
