/*
 * Click handler that sets the showCreate flag to false when invoked.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.MutableState

internal class HideCreateAction(private val showCreate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowCreate(showCreate, false)
    }
}
