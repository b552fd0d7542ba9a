/*
 * Parses the main, base and peak edit texts to cents with ManualMoneyInput and sends them, with
 * the bound entry's id, to viewModel.editDelivery.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState
import com.quanetec.app.data.ManualMoneyInput
import com.quanetec.app.data.TipEntry

internal class SaveDeliveryEditAction(
    private val viewModel: HistoryViewModel,
    private val entry: TipEntry,
    private val text: MutableState<String>,
    private val baseText: MutableState<String>,
    private val peakText: MutableState<String>,
    private val pendingEdit: MutableState<TipEntry?>,
) : Function0<Unit> {
    override fun invoke() {
        // The pending edit is not reset here. A ClearPendingEditAction goes to editDelivery, so
        // resetting it depends on editDelivery invoking that callback.
        viewModel.editDelivery(
            entry.id,
            ManualMoneyInput.parseToCents(editTextOf(text)),
            ManualMoneyInput.parseToCents(editBaseTextOf(baseText)),
            ManualMoneyInput.parseToCents(editPeakTextOf(peakText)),
            ClearPendingEditAction(
                pendingEdit = pendingEdit
            )
        )
    }
}
