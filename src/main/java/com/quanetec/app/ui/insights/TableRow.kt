package com.quanetec.app.ui.insights

/** One labeled row of a table: a value per column, optionally emphasized. */
data class TableRow(
    val label: String,
    val values: List<String>,
    val emphasis: Boolean = false,
    /** Optional footnote on the label. */
    val note: String? = null,
)
