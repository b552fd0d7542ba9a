/*
 * Mutable accumulator holding a running count, an integer sum and per-city tallies.
 */
package com.quanetec.app.ui.insights

import java.util.HashMap

private class HourAgg {
    var n = 0
    var earnSum = 0
    val cities = HashMap<String, Int>()           // city -> count
}
