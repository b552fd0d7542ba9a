package com.quanetec.app.ui.map

import androidx.compose.runtime.MutableState

/** Clears every tapped inspection pick — the big pin, the zoomed-out dot, and the area pin. */
internal class ClearPicksAction(
    private val pickedSpot: MutableState<Int?>,
    private val pickedThin: MutableState<Int?>,
    private val pickedArea: MutableState<AreaWait?>,
) : () -> Unit {
    /**
     * All three picks are cleared together so no card or marker for an old pick remains.
     */
    override fun invoke() { pickedSpot.value = null; pickedThin.value = null; pickedArea.value = null }
}
