/*
 * Passes null to setPendingEdit. SaveDeliveryEditAction hands an instance to editDelivery as its
 * last argument.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState
import com.quanetec.app.data.TipEntry

internal class ClearPendingEditAction(
    private val pendingEdit: MutableState<TipEntry?>,
) : Function0<Unit> {
    override fun invoke() {
        setPendingEdit(pendingEdit, null)
    }
}
