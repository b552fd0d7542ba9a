/*
 * Writes a finished wait spell to the repository, converting its duration to whole seconds and
 * storing nulls in the zone estimate columns when no estimate exists.
 */
package com.quanetec.app.capture

import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.WaitSample
import com.quanetec.app.data.ZoneEstimateFields

/**
 * Persists one closed wait spell: the sample first, then its gaps and its
 * position trail under the new sample's id.
 */
internal suspend fun persistWaitSpell(
    waitMs: Long,
    lat: Double?,
    lng: Double?,
    gaveUp: Boolean,
    zoneFields: ZoneEstimateFields?,
    endAt: Long,
    start: Long,
    gapRows: List<SpellClose.Gap>,
    trail: List<WaitTrail.Crumb>,
) {
    val repository = ServiceLocator.repository
    // Integer division truncates, so 1999 ms is stored as 1 second; the returned id links the gap
    // and trail rows written next.
    val sampleId = repository.recordWaitSample(
        (waitMs / 1000).toInt(), lat, lng, gaveUp,
        zoneFields?.startLow, zoneFields?.startHigh,
        zoneFields?.lastLow, zoneFields?.lastHigh,
        zoneFields?.changes, endAt, start, WaitSample.endedByFor(gaveUp),
    )
    // Gap and trail rows are written one call at a time in list order; an empty list writes
    // nothing.
    gapRows.forEach {
        ServiceLocator.repository.recordWaitGap(sampleId, it.startAt, it.endAt, it.kind)
    }
    trail.forEach {
        ServiceLocator.repository.recordWaitPosition(
            sampleId, it.latitude, it.longitude, it.speedMps,
            it.observedAt, it.positionSource, it.accuracyM,
        )
    }
}
