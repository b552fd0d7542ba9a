package com.quanetec.app.ui.insights

/** One offer's miles, allowance and actual minutes. */
data class AllowanceRow(val miles: Double, val allowanceMin: Double, val minutes: Double)
