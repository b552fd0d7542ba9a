package com.quanetec.app.capture

/** A store name and the tip for it, in cents. */
data class StoreTip(val storeName: String, val tipCents: Int)
