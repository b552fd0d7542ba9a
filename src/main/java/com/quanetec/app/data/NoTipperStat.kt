/*
 * Per-address order count, an unrounded average tip in cents, and noTipCount.
 */
package com.quanetec.app.data

data class NoTipperStat(
    val displayAddress: String,
    val orders: Int,
    val avgTipCents: Double,
    val noTipCount: Int,
)
