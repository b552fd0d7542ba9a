package com.quanetec.app.ui.capture

/**
 * The alert-duration field on the capture form: a small **whole-minutes** number. Valid range is `2..60`.
 */
object AlertDuration {

    /**
     * Two digits are enough because 60 is the largest accepted value, so sanitized input can still
     * be out of range, such as 0, 1 or 99, and committedValue rejects it.
     */
    val maxDigits: Int = 2

    /** Keeps only the ASCII digits `0`–`9` of [raw], trimmed to [maxDigits]. */
    fun sanitize(raw: String): String = raw.filter { it in '0'..'9' }.take(maxDigits)

    /**
     * The number to store for [text], 2–60 inclusive, or `null` when [text] is not a number in that range.
     */
    fun committedValue(text: String): Int? =
        text.toIntOrNull()?.takeIf { it in 2..60 }

    /**
     * True when [text] is present but not a value in `2..60`. An empty field is not a rejection.
     */
    fun isRejected(text: String): Boolean =
        text.isNotEmpty() && committedValue(text) == null
}
