package com.quanetec.app.ui.insights

/** One advice card's signal. [speaking] = it gave the positive, usable answer. */
data class CardSignal(val speaking: Boolean, val need: String?)
