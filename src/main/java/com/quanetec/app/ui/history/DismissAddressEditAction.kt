/*
 * Callback that passes false and the held editing-address flag to setEditingAddress.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal class DismissAddressEditAction(
    private val editingAddress: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setEditingAddress(editingAddress, false)
    }
}
