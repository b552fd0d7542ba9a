/*
 * Draws one FilterChip per entry of PRESET_TAGS inside a flow row, marking a chip selected when
 * selectedTags of the shared state contains its tag, and calling toggleTag with that tag and state
 * on click.
 */
package com.quanetec.app.ui.history

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PresetTagChips(selected: MutableState<Set<String>>) {
    for (tag in PRESET_TAGS) {
        // The click handler is remembered per state and tag, so recompositions reuse the same
        // lambda.
        FilterChip(
            selected = selectedTags(selected).contains(tag),
            onClick = remember(selected, tag) { { toggleTag(tag, selected) } },
            label = { TagLabel(tag)() }
        )
    }
}
