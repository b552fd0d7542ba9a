package com.quanetec.app.ui.insights

/** Count + sum + sum-of-squares of outcomes in one cell. */
class Cell {
    /**
     * With n at zero, mean reads 0.0 rather than NaN, so empty cells look like zero outcomes.
     */
    var n = 0
    var sum = 0.0
    var sumSq = 0.0
    val mean: Double
        get() = if (n == 0) 0.0 else sum / n
    /** How many of this cell's offers landed in each city. */
    val cities = HashMap<String, Int>()
}
