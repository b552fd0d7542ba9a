package com.quanetec.app.ui.insights

/**
 * One pay line from the week's summary that isn't of a known kind, kept with
 * its own label.
 *
 * [cents] stays null when the amount couldn't be read.
 */
data class WeekExtraLine(val label: String, val cents: Int?)
