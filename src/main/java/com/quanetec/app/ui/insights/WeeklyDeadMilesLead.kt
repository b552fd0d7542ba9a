/*
 * Defines three plain named cases with no data or behaviour of their own.
 */
package com.quanetec.app.ui.insights

/**
 * Declaration order sets each ordinal, so MEASURED is 0 and FLOOR is 2.
 */
enum class WeeklyDeadMilesLead { MEASURED, TRACKER_IDLE, FLOOR }
