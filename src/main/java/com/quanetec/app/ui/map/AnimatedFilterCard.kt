/*
 * Two composable extensions on AnimatedVisibilityScope draw the two states of the map's
 * time-window filter. The closed state is a small elevated chip showing the current window's
 * label. Tapping the chip writes true into the shared showFilters state. The open state is a
 * column with one menu item per TimeWindow. Clicking an item sends that window to HeatmapViewModel
 * through SetWindowAction, and the item equal to the current window gets a check icon.
 */
package com.quanetec.app.ui.map

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Builds the chip as a callable object. The label is read through window.value while composing, so
 * each recomposition shows whatever window the State holds at that moment.
 */
private class AnimatedFilterCard(
    private val showFilters: MutableState<Boolean>,
    private val window: State<TimeWindow>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
    // The click only ever sets showFilters to true. Turning it back off happens elsewhere, for
    // example through the Tune button in TopAppBarActions, which toggles it.
    Surface(
        modifier = Modifier.clickable { showFilters.value = true },
        shape = MaterialTheme.shapes.small,
        tonalElevation = 3.dp,
        shadowElevation = 2.dp,
    ) {
        Text(
            text = window.value.label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
    }
}

/** The closed filter: a chip with the current window's label that opens the panel. */
@Composable
internal fun AnimatedVisibilityScope.filterToggleContent(showFilters: MutableState<Boolean>, window: TimeWindow) {
    // rememberUpdatedState keeps one State across recompositions and refreshes it with the newest
    // window. The card built here is invoked at once with this scope as its argument.
    AnimatedFilterCard(showFilters, rememberUpdatedState(window))(this)
}

/** The open filter: one entry per [TimeWindow], the current one ticked. */
@Composable
internal fun AnimatedVisibilityScope.filterPanelContent(window: TimeWindow, model: HeatmapViewModel) {
    Surface(shape = MaterialTheme.shapes.small, tonalElevation = 3.dp, shadowElevation = 2.dp) {
        Column {
            // Items follow the enum's declaration order. Exactly one item is ticked, because the
            // trailing icon appears only where the entry equals the window passed in.
            TimeWindow.entries.forEach { w ->
                DropdownMenuItem(
                    text = { WindowLabelContent(w)() },
                    onClick = SetWindowAction(model, w),
                    trailingIcon = { if (w == window) Icon(Icons.Filled.Check, contentDescription = null) },
                )
            }
        }
    }
}
