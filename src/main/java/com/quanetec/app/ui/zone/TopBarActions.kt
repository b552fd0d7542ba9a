/*
 * Draws the top-bar overflow menu for the selected zone: an icon button opens a dropdown of
 * set-active, rename and delete items. menuOpen holds the dropdown's visibility; rename and delete
 * only raise the showRename or showDelete flags, while set-active calls the view model directly.
 * Without a selected zone nothing is drawn.
 */
package com.quanetec.app.ui.zone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quanetec.app.data.Zone

internal class TopBarActions(
    private val selectedZone: Zone?,
    private val menuOpen: MutableState<Boolean>,
    private val activeZone: State<Zone?>,
    private val viewModel: ZoneEditorViewModel,
    private val showRename: MutableState<Boolean>,
    private val showDelete: MutableState<Boolean>,
) : @androidx.compose.runtime.Composable (RowScope) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        scope: RowScope,
    ) {
        if (selectedZone != null) {
            IconButton(
                onClick = { menuOpen.value = true },
                content = { Icon(Icons.Filled.MoreVert, contentDescription = null) },
            )
            // Dismissing by tapping outside only closes the menu; no other flag changes.
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
            ) {
                // Only offer activation when the selected zone is not already the active one
                if (activeZone.value?.id != selectedZone.id) {
                    // With no active zone the null id never matches, so the item shows; choosing
                    // it activates at once and closes the menu.
                    DropdownMenuItem(
                        text = { Text("Set active") },
                        onClick = {
                            viewModel.setActive(selectedZone.id)
                            menuOpen.value = false
                        },
                    )
                }

                // Each of these items closes the menu first, then raises its flag; nothing is
                // renamed or deleted here.
                DropdownMenuItem(
                    text = { Text("Rename") },
                    onClick = {
                        menuOpen.value = false
                        showRename.value = true
                    },
                )
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = {
                        menuOpen.value = false
                        showDelete.value = true
                    },
                )
            }
        }
    }
}
