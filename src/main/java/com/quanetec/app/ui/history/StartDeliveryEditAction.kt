/*
 * Click callback that first tells the view model a delivery edit is starting, then stores this
 * entry as the pending edit.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

import com.quanetec.app.data.TipEntry

class StartDeliveryEditAction(
    private val viewModel: HistoryViewModel,
    private val entry: TipEntry,
    private val pendingEditState: MutableState<TipEntry?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.startDeliveryEdit()
        pendingEditState.value = entry
    }
}
