package com.quanetec.app.ui.insights

/** What the app is still gathering before its insights can speak, and how much is left.
 *  A null [conditional] means there is no "where to dash next" note to show. */
data class Readiness(
    val rows: List<ReadinessRow> = emptyList(),
    val conditional: String? = null,
    /** The weekday label the forecast readiness refers to. Empty when the forecast isn't missing or thin. */
    val dayLabel: String = "",
    /** Weekday deliveries still owed toward the 3-delivery floor. 0 once met. */
    val deliveriesNeeded: Int = 0,
    /** Same-hour deliveries still owed toward the 2-in-one-hour bar. Only set once the 3 are met. */
    val hourDeliveriesNeeded: Int = 0,
    /** Weekday deliveries still owed before the forecast starts covering this weekday. */
    val startDeliveriesNeeded: Int = 0,
) {
    /**
     * Empty only when there are no rows and no conditional note; the day label and owed counts are
     * not consulted.
     */
    val isEmpty: Boolean get() = rows.isEmpty() && conditional == null
    /** The rows that are not yet homed. */
    val homelessRows: List<ReadinessRow> get() = rows.filter { !it.homed }
}
