/*
 * Supplies the top bar's two action buttons as a RowScope composable. Tune opens and closes the
 * filter panel, and Info opens the data explanation, both through MutableState flags owned by the
 * caller.
 */
package com.quanetec.app.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class TopAppBarActions(
    private val showFilters: MutableState<Boolean>,
    private val showInfo: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
    // Flips the current value, so the same button both shows and hides the filters. The filter
    // chip, by contrast, can only show them.
    IconButton(onClick = { showFilters.value = !showFilters.value }) {
        Icon(
            imageVector = Icons.Filled.Tune,
            contentDescription = "Filters",
        )
    }
    // Sets the flag to true only; nothing in this class ever clears it.
    IconButton(onClick = { showInfo.value = true }) {
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = "About this data",
        )
    }
    }
}
