package com.quanetec.app.ui.insights

/** What the wait-shape card can currently say about how the user's waits end. */
enum class WaitShapeState { THIN, NO_LEAN_YET, MEMORYLESS, WAIT_IT_OUT, CUT_SHORT }
