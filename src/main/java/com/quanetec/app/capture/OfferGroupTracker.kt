package com.quanetec.app.capture

/** Offer groups as they appear in the diagnostics log. */
object OfferGroupTracker {
    /** A short tag for a group id: its last four digits, or "none". */
    fun tag(groupId: Long?): String = groupId?.let { "#" + (it % 10_000).toString().padStart(4, '0') } ?: "none"
}
