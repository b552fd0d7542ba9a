package com.quanetec.app.data

/** One earnings line for elimination: its index in the pass (-1 for history), tip, and pay besides the tip. */
data class PayLine(val index: Int, val tipCents: Int, val nonTipCents: Int?)
