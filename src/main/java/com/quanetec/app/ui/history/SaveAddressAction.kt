/*
 * Saves the address text through viewModel.editAddress, passes false to setEditingAddress, then
 * calls onBack, in that order on each call.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal class SaveAddressAction(
    private val viewModel: HistoryViewModel,
    private val onBack: Function0<Unit>,
    private val text: MutableState<String>,
    private val editingAddress: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.editAddress(addressTextOf(text))
        setEditingAddress(editingAddress, false)
        onBack()
    }
}
