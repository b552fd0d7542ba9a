package com.quanetec.app.ui.insights

/**
 * Which form the Prop 22 card takes on screen.
 */
enum class Prop22CardMode {
    CARD,
    WAITING_LINE,
    HIDDEN
}
