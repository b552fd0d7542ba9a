package com.quanetec.app.ui.insights

/**
 * The assembled mileage card: this week, last week and the year so far.
 */
data class MileageCard(
    val thisWeek: MileageView = MileageView(),
    val lastWeek: MileageView = MileageView(),
    val year: MileageView = MileageView(),
) {
    /** Only worth space once this week or last week has any miles. */
    val shows: Boolean get() = thisWeek.stat.miles > 0.0 || lastWeek.stat.miles > 0.0
}
