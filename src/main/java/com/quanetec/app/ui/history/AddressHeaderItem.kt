/*
 * Draws the header of an address's history list from state holders, so each recomposition shows
 * the latest loaded address. The two editing flags are handed on to EditAddressAction and
 * EditMetaSection. Because they are shared MutableState objects, a change made there reaches every
 * holder of the same state.
 */
package com.quanetec.app.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quanetec.app.data.AddressWithStats
import com.quanetec.app.ui.common.SectionCard

/**
 * Header item for a lazy list: address title with an edit button, then stats and meta cards. Reads
 * state through the State holders at composition time.
 */
class AddressHeaderItem(
    private val addressState: State<AddressWithStats?>,
    private val editingAddressState: MutableState<Boolean>,
    private val alertPointer: String?,
    private val editingMetaState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reading value during composition subscribes this header to the address state, so a
            // newly loaded AddressWithStats redraws it.
            val stats = addressState.value
            // The header stays empty until the address has loaded.
            if (stats != null) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the title the row's spare width, which keeps the edit button
                    // at the far end even beside a long address.
                    Text(
                        text = stats.displayAddress,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // Without keys, remember builds the action once and reuses it on
                    // recomposition, so the button keeps a single click handler.
                    val onEdit = remember { EditAddressAction(editingAddressState) }
                    IconButton(
                        onClick = onEdit,
                        content = { Icon(Icons.Default.Edit, contentDescription = null) },
                    )
                }
                Spacer(Modifier.height(12.dp))
                SectionCard(content = AddressStatsSection(stats))
                Spacer(Modifier.height(12.dp))
                // The meta card gets the alert pointer exactly as passed in, and it may be null.
                SectionCard(content = EditMetaSection(stats, alertPointer, editingMetaState))
                // This last 20dp gap is wider than the 12dp gaps between cards and closes the
                // header.
                Spacer(Modifier.height(20.dp))
            }
        }
    }

}
