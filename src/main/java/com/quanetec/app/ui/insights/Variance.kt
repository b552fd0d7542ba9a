package com.quanetec.app.ui.insights

/** Variance components: the within-group variance and k. */
internal data class Variance(val withinVar: Double, val k: Double)

/**
 * Pooled within-cell variance and k = within / between (method of moments); k is infinite when the
 * cell means spread no more than sampling noise explains, so every cell shrinks to the grand mean.
 */
internal fun varianceOf(cells: Collection<Cell>): Variance {
    val n = cells.sumOf { it.n }
    if (n == 0) return Variance(0.0, Double.POSITIVE_INFINITY)
    val df = n - cells.size
    val within = if (df > 0) (cells.sumOf { it.sumSq - it.n * it.mean * it.mean } / df).coerceAtLeast(0.0) else 0.0
    val grand = cells.sumOf { it.sum } / n
    val between = (cells.sumOf { it.n * (it.mean - grand) * (it.mean - grand) } - (cells.size - 1) * within) /
        (n - cells.sumOf { it.n.toDouble() * it.n } / n).coerceAtLeast(1e-9)
    return Variance(within, if (between > 0.0) within / between else Double.POSITIVE_INFINITY)
}

/** A cell mean pulled toward [grand] with weight n / (n + k). */
internal fun shrinkToward(mean: Double, n: Int, grand: Double, k: Double): Double =
    if (k.isInfinite()) grand else (n * mean + k * grand) / (n + k)
