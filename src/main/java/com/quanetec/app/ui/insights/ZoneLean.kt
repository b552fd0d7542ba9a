/*
 * Verdict that zoneContainment picks from how waits compared with the shown ranges.
 */
package com.quanetec.app.ui.insights

enum class ZoneLean { LONGER, HELD, NO_CLEAR_LEAN }
