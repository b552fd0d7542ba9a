/*
 * Keys lazy-list items by entry id, so rows keep their state when reordered.
 */
package com.quanetec.app.ui.history

import com.quanetec.app.data.TipEntry

object TipEntryIdKey : Function1<TipEntry, Long> {
    override fun invoke(entry: TipEntry): Long = entry.id
}
