/*
 * Toggles one tag: if the selected set holds it, it is removed, otherwise it is added. The
 * resulting set is then stored through setSelectedTags.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal class ToggleTagAction(
    private val tag: String,
    private val selected: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        val state = selected
        setSelectedTags(
            state,
            if (selectedTagsOf(state).contains(tag)) selectedTagsOf(selected) - tag else selectedTagsOf(selected) + tag
        )
    }
}
