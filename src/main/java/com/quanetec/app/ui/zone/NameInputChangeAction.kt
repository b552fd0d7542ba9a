/*
 * Text-field change handler that stores each typed value into the shared name state.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.MutableState

internal class NameInputChangeAction(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newName: String) {
        name.value = newName
    }
}
