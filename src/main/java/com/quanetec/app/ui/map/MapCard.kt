package com.quanetec.app.ui.map

/**
 * One line of text shown over the map. [opensAppInfo] marks a card that leads to the
 * app's info screen.
 */
data class MapCard(val text: String, val opensAppInfo: Boolean = false)
