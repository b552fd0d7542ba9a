package com.quanetec.app.ui.insights

/**
 * The week's extra pay lines and whether any were read.
 */
data class WeekExtraPay(
    val state: WeekExtraState = WeekExtraState.NOT_READ,
    val lines: List<WeekExtraLine> = emptyList(),
)
