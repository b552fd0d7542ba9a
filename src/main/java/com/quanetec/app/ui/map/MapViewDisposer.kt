package com.quanetec.app.ui.map

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

/** Pauses + detaches the map when the composable leaves. */
private class MapViewDisposer(private val mapView: MapView) : DisposableEffectResult {
    override fun dispose() {
        // Pause before detach, so the map stops its work while its view is still attached.
        mapView.onPause()
        mapView.onDetach()
    }
}
