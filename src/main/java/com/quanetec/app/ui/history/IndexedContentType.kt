package com.quanetec.app.ui.history

import com.quanetec.app.data.TipEntry

// Maps a lazy-list index to the content type of the item at that index.
class IndexedContentType(
    private val contentType: ((TipEntry) -> Any?),
    private val items: List<TipEntry>,
) : Function1<Int, Any?> {
    /**
     * Same index contract as IndexedKey: index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
