/*
 * Callback that passes each new address string, with the held text state, to setAddressText.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal class AddressTextChangedHandler(
    private val text: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        setAddressText(text, value)
    }
}
