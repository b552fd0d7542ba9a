/*
 * Passes null to setPendingDelete for the held state, which DeleteEntryAction also does after
 * deleting.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState
import com.quanetec.app.data.TipEntry

internal class ClearPendingDeleteAction(
    private val pendingDelete: MutableState<TipEntry?>,
) : Function0<Unit> {
    override fun invoke() {
        setPendingDelete(pendingDelete, null)
    }
}
