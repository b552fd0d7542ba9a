/*
 * Holds one tag string and renders it as a Material Text when invoked during composition.
 */
package com.quanetec.app.ui.history

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TagLabel(
    private val tag: String,
) {
    @Composable
    operator fun invoke() {
        Text(text = tag)
    }
}
