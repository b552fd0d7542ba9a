package com.quanetec.app.ui.insights

/**
 * A ranked list together with the verdict spoken about it.
 *
 * [leader] / [laggard] are null when there is none.
 */
data class Ranked<T>(
    val rows: List<T> = emptyList(),
    val standsOut: Boolean = false,
    val leader: String? = null,
    val laggard: String? = null,
    val compared: Boolean = false
) {
    /**
     * Has something to say when a row stands out or a laggard exists. A leader alone does not
     * count.
     */
    val speaks get() = standsOut || laggard != null
    val isEmpty get() = rows.isEmpty()
    val isNotEmpty get() = rows.isNotEmpty()
}
