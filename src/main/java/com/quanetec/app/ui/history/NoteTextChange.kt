/*
 * Wraps the note state in a callback that passes each new string to setNoteText.
 */
package com.quanetec.app.ui.history

import androidx.compose.runtime.MutableState

internal fun NoteTextChange(noteText: MutableState<String>): (String) -> Unit = { it: String -> setNoteText(noteText, it) }
