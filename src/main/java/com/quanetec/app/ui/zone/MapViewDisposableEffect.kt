/*
 * DisposableEffect cleanup: on disposal it pauses the osmdroid map view, then detaches it.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class MapViewDisposableEffect(
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.onPause()
        mapView.onDetach()
    }
}
