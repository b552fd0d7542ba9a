package com.quanetec.app.ui.insights

/**
 * Shrunk values per category, whether the spread stands out, and the
 * lowest and highest categories when named.
 */

internal data class Shrunk<K>(
    val values: Map<K, Double>,
    val standsOut: Boolean,
    val laggard: K?,
    val leader: K? = null,
    val compared: Boolean = false,
)
