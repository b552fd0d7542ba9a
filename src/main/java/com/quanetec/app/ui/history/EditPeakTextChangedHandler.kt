/*
 * Text-change callback that passes each new string and the held peak-text state to
 * setEditPeakText.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal class EditPeakTextChangedHandler(
    private val peakText: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        setEditPeakText(peakText, value)
    }
}
