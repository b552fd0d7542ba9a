package com.quanetec.app.ui.insights
import com.quanetec.app.data.WaitSample
import com.quanetec.app.data.ZoneSample
import com.quanetec.app.data.ZoneVertex

/** Zone stats for Insights, with sample counts in and out of the zone and the wait-range containment. */
data class ZoneInsight(
    val stats: List<ZoneStat> = emptyList(),
    val hasZone: Boolean = false,
    val inZoneSamples: Int = 0,
    val outOfZoneSamples: Int = 0,
    val containment: ZoneContainment = ZoneContainment(),
)

/** Wait estimates DoorDash showed on one side of the zone line: how many and their usual range. */
data class ZoneStat(
    val label: String,
    val samples: Int,
    val typicalLowMin: Int?,
    val typicalHighMin: Int?,
)

/** Zone readings split by the dash zone's outline, with the wait-range check of [waits]. */
fun toZoneInsight(samples: List<ZoneSample>, waits: List<WaitSample>, verts: List<ZoneVertex>): ZoneInsight {
    val zones = verts.groupBy { it.zoneId }.values.map { z -> z.sortedBy { it.ordinal } }.filter { it.size >= 3 }
    val located = samples.filter { it.latitude != null && it.longitude != null }
    val (inside, outside) = located.partition { s -> zones.any { contains(it, s.latitude!!, s.longitude!!) } }
    fun stat(label: String, rows: List<ZoneSample>) =
        ZoneStat(label, rows.size, medianMin(rows.map { it.waitLowMin }), medianMin(rows.map { it.waitHighMin }))
    return ZoneInsight(
        stats = listOf(stat("In your zone", inside), stat("Outside your zone", outside)).filter { it.samples > 0 },
        hasZone = zones.isNotEmpty(),
        inZoneSamples = inside.size,
        outOfZoneSamples = outside.size,
        containment = zoneContainment(waits),
    )
}

/** Ray casting: whether the point lies inside the outline. */
private fun contains(outline: List<ZoneVertex>, lat: Double, lon: Double): Boolean {
    var inside = false
    var j = outline.size - 1
    for (i in outline.indices) {
        val a = outline[i]
        val b = outline[j]
        if ((a.latitude > lat) != (b.latitude > lat) &&
            lon < (b.longitude - a.longitude) * (lat - a.latitude) / (b.latitude - a.latitude) + a.longitude
        ) inside = !inside
        j = i
    }
    return inside
}
