/*
 * Gives the direction an area's figures are heading, held in AreaStat.
 */
package com.quanetec.app.ui.insights

enum class AreaTrend { UP, DOWN, FLAT, NONE }
