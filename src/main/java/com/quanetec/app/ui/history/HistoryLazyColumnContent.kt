/*
 * Builds the rows of a lazy list in order: an address summary, a "Deliveries" heading only when
 * there are entries, then one DeliveryItem per entry. It reads entries.value while the list
 * content is built, so the rows follow that state. The editing flags and the pending edit and
 * delete states pass through unchanged, so the child composables share the same state objects.
 */
package com.quanetec.app.ui.history

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quanetec.app.data.AddressWithStats
import com.quanetec.app.data.TipEntry

internal class HistoryLazyColumnContent(
    private val address: State<AddressWithStats?>,
    private val editingAddress: MutableState<Boolean>,
    private val alertPointer: String?,
    private val editingMeta: MutableState<Boolean>,
    private val entries: State<List<TipEntry>>,
    private val stackSizes: State<Map<Long, Int>>,
    private val viewModel: HistoryViewModel,
    private val pendingEdit: MutableState<TipEntry?>,
    private val pendingDelete: MutableState<TipEntry?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // A fixed key keeps the summary row's identity stable as entries change.
        lazyColumn.item(key = "address-summary") {
            AddressSummaryContent(
                address = address,
                editingAddress = editingAddress,
                alertPointer = alertPointer,
                editingMeta = editingMeta
            )
        }

        if (entries.value.isNotEmpty()) {
            lazyColumn.item(key = "deliveries-heading") {
                Text(
                    text = "Deliveries",
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

        // Taking one snapshot means count, key and itemContent all index the same list.
        val list = entries.value
        lazyColumn.items(
            count = list.size,
            key = { index ->
                val it = list[index]
                it.id
            },
            contentType = { null },
            itemContent = { index ->
                val it = list[index]
                DeliveryItem(
                    entry = it,
                    stackSizes = stackSizes,
                    viewModel = viewModel,
                    pendingEdit = pendingEdit,
                    pendingDelete = pendingDelete
                )
            }
        )
    }
}
