/*
 * Ignores the Context it receives and returns the same prebuilt MapView on every call.
 */
package com.quanetec.app.ui.map

import android.content.Context
import org.osmdroid.views.MapView

private class MapViewFactory(
    private val mapView: MapView,
) : (Context) -> MapView {
    override fun invoke(context: Context): MapView =
    mapView
}
