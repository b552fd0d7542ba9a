package com.quanetec.app.data

/** Result of parking a tip; [crumb] describes what happened. */
enum class ParkOutcome(val crumb: String) {
    PARKED("tip parked for review"),
    /**
     * Both deduped outcomes mean no new tip was parked; only this one changes stored pay.
     */
    PAY_FILLED("tip park deduped (same sheet), pay filled in"),
    SAME_SHEET("tip park deduped (same sheet)"),
    NO_STORE("tip not parked (no store name)"),
}
