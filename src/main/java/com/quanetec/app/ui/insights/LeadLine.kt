/*
 * Holds a label and text, plus an optional tap, signal flag and need.
 */
package com.quanetec.app.ui.insights

data class LeadLine(
    val label: String,
    val text: String,
    val tap: LeadTap? = null,
    val signal: Boolean = false,
    val need: String? = null
)
