/*
 * Holds one row's title and detail text, with defaulted count and homed values.
 */
package com.quanetec.app.ui.insights

data class ReadinessRow(
    val title: String,
    val detail: String,
    val count: String = "",
    val homed: Boolean = true,
)
