/*
 * Callback that passes null and the held pending-edit state to setPendingEdit on each call.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState
import com.quanetec.app.data.TipEntry

internal class CancelPendingEditAction(
    private val pendingEdit: MutableState<TipEntry?>,
) : Function0<Unit> {
    override fun invoke() {
        setPendingEdit(pendingEdit, null)
    }
}
