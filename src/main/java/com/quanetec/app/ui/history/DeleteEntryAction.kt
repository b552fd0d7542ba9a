/*
 * Deletes the bound entry by its id through the view model, then passes null to setPendingDelete
 * for the held state.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState
import com.quanetec.app.data.TipEntry

internal class DeleteEntryAction(
    private val viewModel: HistoryViewModel,
    private val entry: TipEntry,
    private val pendingDelete: MutableState<TipEntry?>,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteEntry(entry.id)
        setPendingDelete(pendingDelete, null)
    }
}
