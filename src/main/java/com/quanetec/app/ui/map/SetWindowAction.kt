/*
 * Click callback that hands its fixed TimeWindow to the view model's setWindow.
 */
package com.quanetec.app.ui.map

internal class SetWindowAction(
    private val viewModel: HeatmapViewModel,
    private val w: TimeWindow,
) : () -> Unit {
    override fun invoke() {
    viewModel.setWindow(w)
    }
}
