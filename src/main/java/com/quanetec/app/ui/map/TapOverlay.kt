package com.quanetec.app.ui.map

import android.view.MotionEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Routes single taps on the map, with their screen position, to [onTap].
 */
internal class TapOverlay(private val onTap: (x: Float, y: Float, mapView: MapView) -> Unit) : Overlay() {
    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        onTap(e.x, e.y, mapView)
        // Returning false leaves the tap unconsumed, so overlays below still receive it, and this
        // callback can fire alongside their handling.
        return false // don't consume — overlays below still see the tap
    }
}
