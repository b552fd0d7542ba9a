package com.quanetec.app.ui.capture

/**
 * The row's switch: whether it is on, its step and kind, the lines that say what being on means, and the
 * toggle handler.
 */
internal class RowSwitch(
    val on: Boolean,
    val step: SwitchStep,
    val kind: SwitchKind,
    val stateLines: List<String>,
    val onToggle: (Boolean) -> Unit,
)
