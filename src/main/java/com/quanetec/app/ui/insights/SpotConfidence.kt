package com.quanetec.app.ui.insights

/** How confident a spot's comparison is: unknown, equivalent or differentiated. */
internal enum class SpotConfidence { UNKNOWN, EQUIVALENT, DIFFERENTIATED }
