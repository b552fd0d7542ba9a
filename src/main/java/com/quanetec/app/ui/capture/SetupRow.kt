package com.quanetec.app.ui.capture

/**
 * A setup step shown as one row; the switch is optional.
 */
internal class SetupRow(
    val title: String,
    val why: String,
    val granted: Boolean,
    val need: Need,
    val onOpen: () -> Unit,
    // Non-null only on rows that carry a switch.
    val switch: RowSwitch? = null,
)
