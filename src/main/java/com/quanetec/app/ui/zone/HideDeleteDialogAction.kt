/*
 * Dismiss handler that closes the delete dialog by clearing its shared visibility flag.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.MutableState

internal class HideDeleteDialogAction(
    private val showDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDelete.value = false
    }
}
