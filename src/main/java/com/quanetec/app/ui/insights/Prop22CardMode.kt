package com.quanetec.app.ui.insights

/**
 * Which form the Prop 22 card takes on screen.
 */
enum class Prop22CardMode {
    CARD,
    WAITING_LINE,
    HIDDEN
}

/** The card with the estimate on and a known market; a waiting line while no address gives the state. */
fun prop22CardMode(estimateOn: Boolean, market: Prop22Market): Prop22CardMode = when {
    !estimateOn -> Prop22CardMode.HIDDEN
    market == Prop22Market.UNKNOWN -> Prop22CardMode.WAITING_LINE
    else -> Prop22CardMode.CARD
}
