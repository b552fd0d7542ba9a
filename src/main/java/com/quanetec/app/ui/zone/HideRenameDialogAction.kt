/*
 * Closes the rename dialog by clearing its shared flag, leaving the zone's name untouched.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.MutableState

internal class HideRenameDialogAction(
    private val showRename: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRename.value = false
    }
}
