/*
 * Rename confirm handler: sends the zone id and the name as read at click time to the view model,
 * then closes the dialog.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.MutableState
import com.quanetec.app.data.Zone

internal class RenameZoneAction(
    private val viewModel: ZoneEditorViewModel,
    private val selectedZone: Zone,
    private val name: MutableState<String>,
    private val showRename: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.rename(selectedZone.id, name.value)
        showRename.value = false
    }
}
