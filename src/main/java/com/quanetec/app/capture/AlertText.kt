package com.quanetec.app.capture

/** The title and detail lines of an address alert. */
data class AlertText(
    val title: String,
    val detail: String,
)
