/*
 * Invoking it sets the shared showInfo flag false, hiding the info panel.
 */
package com.quanetec.app.ui.map

import androidx.compose.runtime.MutableState

/** Hides the info panel. */
private class CloseInfoAction(private val showInfo: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showInfo.value = false }
}
