/*
 * Callback that passes false and the held editing-meta flag to setEditingMeta.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal class DismissMetaEditAction(
    private val editingMeta: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setEditingMeta(editingMeta, false)
    }
}
