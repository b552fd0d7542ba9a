/*
 * Composable lambda that draws a TimeWindow's label as plain Text, for the filter panel's menu
 * items.
 */
package com.quanetec.app.ui.map

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class WindowLabelContent(
    private val w: TimeWindow,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    Text(w.label)
    }
}
