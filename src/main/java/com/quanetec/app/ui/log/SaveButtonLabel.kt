package com.quanetec.app.ui.log

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Content of the save button; the label follows the screen's saving flag.
internal fun saveButtonLabel(
    state: State<LogUiState>,
): @Composable RowScope.() -> Unit = {
    Text(
        text =
            if (state.value.saving) {
                "Saving…"
            } else {
                "Save delivery"
            },
    )
}
