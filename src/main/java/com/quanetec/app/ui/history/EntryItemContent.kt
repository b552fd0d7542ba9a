/*
 * Builds one history row from the entry at a list index. It adds the entry's offer-group size and
 * callbacks that write into the screen's shared edit and delete state.
 */
package com.quanetec.app.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.quanetec.app.data.TipEntry

class EntryItemContent(
    private val items: List<TipEntry>,
    private val stackSizesState: State<Map<Long, Int>>,
    private val viewModel: HistoryViewModel,
    private val pendingEditState: MutableState<TipEntry?>,
    private val pendingDeleteState: MutableState<TipEntry?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val ogId = entry.offerGroupId
        // Entries without an offer group get a null size, as do groups missing from the map.
        // Reading the map also redraws the row when sizes change.
        val groupSize = if (ogId != null) stackSizesState.value[ogId] else null
        // The edit action is rebuilt on every recomposition, while the delete setter is kept until
        // the entry changes.
        EntryRow(
            entry = entry,
            groupSize = groupSize,
            onEditDelivery = StartDeliveryEditAction(viewModel, entry, pendingEditState),
            onDelete = remember(entry) { PendingDeleteSetter(entry, pendingDeleteState) },
        )
    }
}
