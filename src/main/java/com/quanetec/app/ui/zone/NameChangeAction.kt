/*
 * Text-change callback that writes each new value into the shared name state.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.MutableState

internal class NameChangeAction(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setName(name, it)
    }
}
