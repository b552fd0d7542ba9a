package com.quanetec.app.ui.insights

/**
 * The qualifying cells after one [qualifies] pass — derived, not stored, so the rule and the
 * rung can never disagree.
 * @param floorSeconds the floor each cell is checked against
 */
class BoardRung(
    val cells: Map<Pair<Int, Int>, SpotEvidence>,
    val placedEvents: Int,
    val keptSeconds: Int,
    val floorSeconds: Int,
) {
    /**
     * Computed once at construction, so it reflects floorSeconds and the cells map as passed in.
     */
    val qualifying: Map<Pair<Int, Int>, SpotEvidence> =
        cells.filterValues { qualifies(it, floorSeconds) }
}
