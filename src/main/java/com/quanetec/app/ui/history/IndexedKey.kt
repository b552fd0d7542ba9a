package com.quanetec.app.ui.history

import com.quanetec.app.data.TipEntry

// Maps a lazy-list index to the key of the item at that index.
class IndexedKey(
    private val key: (TipEntry) -> Any,
    private val items: List<TipEntry>,
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException if index is outside items; the list must match the lazy
     * list's count.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
