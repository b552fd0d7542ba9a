package com.quanetec.app.data

/** Sort key: the timestamp of the entry at the given index. */
internal class OrderedTimestamp(val entries: List<TipEntry>) : (Int) -> Comparable<*> {
    override fun invoke(index: Int): Comparable<*> {
        // Index must be valid for entries; no bounds check here.
        return this.entries[index].timestamp
    }
}
