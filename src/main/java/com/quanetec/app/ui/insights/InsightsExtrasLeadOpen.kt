/*
 * Zero-argument callback that hands NavExtras' lead target to onOpen, skipping null.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.ui.NavExtras

internal class InsightsExtrasLeadOpen(private val onOpen: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        NavExtras.leadTarget()?.let(onOpen)
    }
}
