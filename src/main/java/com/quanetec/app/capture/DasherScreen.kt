package com.quanetec.app.capture

/**
 * The non-dashing screens: Preferences, the rating sub-screens, Crimson,
 * earnings, the schedule and the loading interstitial. None of them is a live
 * offer.
 *
 * Pure over a [CapturedNode] list, so the decision can be tested against dumps.
 */
object DasherScreen {

    enum class Kind { PREFERENCES, RATINGS, EARNINGS, CRIMSON, SCHEDULE, LOADING }

    private val loadingIds = setOf("loading_layout", "loading_indicator", "progress_message", "progress_bar")

    /**
     * Returns null when the screen matches none of these kinds. The branches are tested in order,
     * so the first match decides the kind.
     */
    fun notDashing(nodes: List<CapturedNode>): Kind? {
        val ids = nodes.mapNotNull { it.viewId }
        val texts = nodes.mapNotNull { it.text?.trim() }.filter { it.isNotBlank() }
        return when {
            "preferences_screen" in ids -> Kind.PREFERENCES
            // The rating sub-screens, identified by their headers.
            texts.any { it == "Your rating factors" || it.startsWith("Overall rating") } -> Kind.RATINGS
            // Crimson balance / savings screen.
            texts.any { it == "Available Balance" || it == "Savings jar" } -> Kind.CRIMSON
            // An earnings week identified by its payout notice.
            texts.any { it.startsWith("Weekly payout scheduled") } -> Kind.EARNINGS
            // The earnings day view, checked before the schedule test.
            EarningsParser.isDayView(nodes) -> Kind.EARNINGS
            // The schedule screen or its time pickers.
            "schedule_screen" in ids ||
                texts.any { it == "Choose start time" || it == "Choose end time" } -> Kind.SCHEDULE
            "progress_message" in ids -> Kind.LOADING
            // A loading indicator with no text on screen.
            ids.any { it in loadingIds } && texts.isEmpty() -> Kind.LOADING
            else -> null
        }
    }
}
