package com.quanetec.app.ui.insights

/**
 * Why the week shows no extra lines, or that it does.
 */
enum class WeekExtraState {
    // No pay lines were read.
    NOT_READ,
    // Lines were read, but none outside the known kinds.
    NONE_SHOWN,
    // At least one extra line to show.
    LINES,
}
