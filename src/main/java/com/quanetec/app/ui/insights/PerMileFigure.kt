package com.quanetec.app.ui.insights

/** A per-mile figure, its label, and the miles behind it. */
data class PerMileFigure(val figure: String, val label: String, val miles: String = "")
