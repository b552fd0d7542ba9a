/*
 * Change callback that passes each new boolean and the held warn state to setWarnOnOffer.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal class WarnOnOfferChangedHandler(
    private val warn: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        setWarnOnOffer(warn, value)
    }
}
