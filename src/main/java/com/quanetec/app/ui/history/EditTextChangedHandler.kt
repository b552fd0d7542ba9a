/*
 * Text-change callback that passes each new string and the held text state to setEditText.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal class EditTextChangedHandler(
    private val text: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        setEditText(text, value)
    }
}
