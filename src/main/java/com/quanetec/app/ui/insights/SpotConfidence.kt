package com.quanetec.app.ui.insights

/** How confident a spot's comparison is: unknown, equivalent or differentiated. */
enum class SpotConfidence { UNKNOWN, EQUIVALENT, DIFFERENTIATED }
