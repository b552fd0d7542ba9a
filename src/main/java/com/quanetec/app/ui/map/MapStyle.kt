package com.quanetec.app.ui.map

import org.osmdroid.views.MapView

/** Leaves the base map's own styling in place; [dark] is not used yet. */
fun MapView.applyTipperLook(dark: Boolean) {
}
