/*
 * Saves the note and tags through viewModel.editMeta, saves the warn flag, then passes false to
 * setEditingMeta.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal class SaveMetaAction(
    private val viewModel: HistoryViewModel,
    private val noteText: MutableState<String>,
    private val selected: MutableState<Set<String>>,
    private val warn: MutableState<Boolean>,
    private val editingMeta: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        val trimmedNote = noteTextOf(noteText).trim()
        // A note that is blank after trimming is sent as null.
        val note: String? = trimmedNote.ifBlank { null }
        // The tags {a, b} join to "a,b". An empty set joins to a blank string, which is sent as
        // null.
        val joinedTags = selectedTagsOf(selected).joinToString(",")
        viewModel.editMeta(
            note = note,
            tags = joinedTags.ifBlank { null }
        )
        viewModel.setWarnOnOffer(warnOnOfferOf(warn))
        setEditingMeta(editingMeta, false)
    }
}
