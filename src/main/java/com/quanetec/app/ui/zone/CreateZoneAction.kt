/*
 * Creates a zone through the view model and then hides the create form.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.quanetec.app.data.Zone

internal class CreateZoneAction(
    private val viewModel: ZoneEditorViewModel,
    private val name: MutableState<String>,
    private val zones: State<List<Zone>>,
    private val showCreate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A blank name gets a numbered default, so with two zones present it becomes "Zone 3".
        viewModel.createZone(getName(name).ifBlank { "Zone ${getZones(zones).size + 1}" })
        setShowCreate(showCreate, false)
    }
}
