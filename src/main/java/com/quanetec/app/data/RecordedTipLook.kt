package com.quanetec.app.data

/** How a captured tip compares with the recorded tip rows. */
sealed interface RecordedTipLook {
    /** No recorded row matches. */
    data object NoMatch : RecordedTipLook

    /** Exactly one recorded row matches, and its tip differs. */
    data class Differs(val row: TipEntry, val recordedCents: Int) : RecordedTipLook

    /** Several recorded rows match, so none can be picked. */
    data class Ambiguous(val count: Int) : RecordedTipLook

    /** The capture has no tip to compare. */
    data object UnknownTip : RecordedTipLook

    /** The recorded tip matches. */
    data object Agrees : RecordedTipLook
}
