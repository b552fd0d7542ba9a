/*
 * Click callback that marks one entry as pending deletion by storing it in shared state.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

import com.quanetec.app.data.TipEntry

class PendingDeleteSetter(
    private val entry: TipEntry,
    private val pendingDeleteState: MutableState<TipEntry?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteState.value = entry
    }
}
