/*
 * Text-change callback that passes each new string and the held base-text state to
 * setEditBaseText.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal class EditBaseTextChangedHandler(
    private val baseText: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        setEditBaseText(baseText, value)
    }
}
