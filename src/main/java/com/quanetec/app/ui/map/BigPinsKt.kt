package com.quanetec.app.ui.map

/** Neutral dark gray for cluster badges and pins without a color. */
const val NEUTRAL_PIN = 0xFF404040.toInt()
