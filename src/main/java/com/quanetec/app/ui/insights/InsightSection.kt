/*
 * Lists the Insights screen blocks, each with a short id string and a display label; only
 * WHERE_TO_WAIT and READINESS override the hidden defaults.
 */
package com.quanetec.app.ui.insights

/** One block on the Insights screen. */
enum class InsightSection(
    val id: String,
    val label: String,
    val defaultHidden: Boolean = false,
    val hiddenSinceVersion: Int = 0,
) {
    WHAT_PAYS("what_pays", "What pays in your market"),
    OFFER_STRATEGY("offer_strategy", "Offer strategy"),
    FORECAST("forecast", "Where to dash next"),
    BEST_DAYS("best_days", "Best days"),
    BEST_TIMES("best_times", "Best times of day"),
    AREAS("areas", "Top areas"),
    /**
     * Hidden by default, with hiddenSinceVersion 3 against READINESS's 2.
     */
    WHERE_TO_WAIT("where_to_wait", "Where to wait", defaultHidden = true, hiddenSinceVersion = 3),
    WAIT_SHAPE("wait_shape", "Worth the wait"),
    /**
     * The backslash keeps the dollar sign literal rather than starting a string template.
     */
    ECONOMICS("economics", "\$ per mile"),
    SUMMARY("summary", "Tip totals"),
    PROP22("prop22", "Prop 22 (California)"),
    DEAD_MILES("dead_miles", "Dead miles"),
    MILEAGE("mileage", "Mileage (taxes)"),
    PLATINUM("platinum", "Platinum offers"),
    ZONE("zone", "Zone busyness"),
    READINESS("readiness", "What's still building", defaultHidden = true, hiddenSinceVersion = 2),
    AI_STATUS("ai_status", "AI status"),
}
