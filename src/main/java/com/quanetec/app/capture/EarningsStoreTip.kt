package com.quanetec.app.capture

/** One starred-store tip line on Earnings: the store title and its tip in cents. */
data class EarningsStoreTip(val storeTitle: String, val tipCents: Int)
