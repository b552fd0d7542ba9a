package com.quanetec.app.ui.insights

/** Where the board stands. */
enum class BoardGate {
    /**
     * Declaration order is the gate order, so reordering entries changes the board's stage
     * sequence.
     */
    LOCATED_OFFERS,
    FEW_STAYS,
    COVERAGE,
    SPOTS,
    RATEABLE,
}
