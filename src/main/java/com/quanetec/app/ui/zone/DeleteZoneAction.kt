/*
 * Deletes the zone captured at construction through the view model, then hides the delete dialog.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.MutableState
import com.quanetec.app.data.Zone

internal class DeleteZoneAction(
    private val viewModel: ZoneEditorViewModel,
    private val selectedZone: Zone,
    private val showDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.delete(selectedZone.id)
        showDelete.value = false
    }
}
