package com.quanetec.app.data

import kotlinx.coroutines.flow.Flow

class TipperRepository(private val dao: TipperDao) {

    // --- Wait-time and zone recording ---

    /**
     * Save one completed waiting spell. `endedAt` is the actual end timestamp; `endedBy` records
     * what closed the spell.
     */
    suspend fun recordWaitSample(
        waitSeconds: Int,
        latitude: Double?,
        longitude: Double?,
        endedWhileWaiting: Boolean,
        zoneEstStartLowMin: Int?,
        zoneEstStartHighMin: Int?,
        zoneEstLastLowMin: Int?,
        zoneEstLastHighMin: Int?,
        zoneEstChanges: Int?,
        endedAt: Long?,
        spellStartedAt: Long?,
        endedBy: String?,
    ): Long {
        val now = System.currentTimeMillis()

        // Merge consecutive waiting spells into one logical wait. If the most recent sample
        // ended while waiting, was captured within the last 50 minutes and is at the same place,
        // this "new" spell is a continuation: grow that sample's wait time instead.
        if (endedWhileWaiting) {
            val latest = dao.mostRecentWaitSample()
            if (latest != null && latest.endedWhileWaiting &&
                now - latest.capturedAt <= 3_000_000L &&
                samePlace(latest.latitude, latest.longitude, latitude, longitude)) {
                // The merged wait is the sum of both spells. For example, 600 s already stored
                // plus 300 s now gives 900 s. capturedAt moves to now, so a further continuation
                // gets a fresh 50-minute window.
                dao.growWaitSample(latest.id, waitSeconds + latest.waitSeconds, now, endedAt)
                // Record the gap between the previous spell's end and this spell's start.
                val prevEndedAt = latest.endedAt
                // Without the previous spell's end time there is no anchor for the gap, so none is
                // recorded.
                val mergeStart = if (prevEndedAt != null)
                    WaitGap.mergeGapStart(prevEndedAt, dao.waitGapsForWaitSample(latest.id))
                else null
                // A gap is recorded only when the new spell starts at or after the merge point. A
                // start that is missing or earlier than that point yields no gap row.
                if (mergeStart != null && spellStartedAt != null && spellStartedAt >= mergeStart) {
                    dao.insertWaitGap(WaitGap(waitSampleId = latest.id, startAt = mergeStart, endAt = spellStartedAt, kind = "merge_gap"))
                }
                // A zone reading from this continuation can refine the sample's estimate.
                ZoneEstimateMerge.merge(
                    latest,
                    zoneEstStartLowMin,
                    zoneEstStartHighMin,
                    zoneEstLastLowMin,
                    zoneEstLastHighMin,
                    zoneEstChanges,
                )?.let { m ->
                    dao.setWaitSampleZoneEstimate(
                        latest.id,
                        m.startLow,
                        m.startHigh,
                        m.lastLow,
                        m.lastHigh,
                        m.changes,
                    )
                }
                // A merged spell returns the existing sample's id. Its endedBy argument is ignored
                // on this path.
                return latest.id
            }
        }
        // Reached for spells that did not end while waiting, when there is no recent sample, or
        // when the latest sample is too old or too far away.
        return dao.insertWaitSample(
            WaitSample(
                capturedAt = now,
                waitSeconds = waitSeconds,
                latitude = latitude,
                longitude = longitude,
                endedWhileWaiting = endedWhileWaiting,
                zoneEstStartLowMin = zoneEstStartLowMin,
                zoneEstStartHighMin = zoneEstStartHighMin,
                zoneEstLastLowMin = zoneEstLastLowMin,
                zoneEstLastHighMin = zoneEstLastHighMin,
                zoneEstChanges = zoneEstChanges,
                endedAt = endedAt,
                endedBy = endedBy,
            )
        )
    }

    suspend fun recordWaitGap(waitSampleId: Long, startAt: Long, endAt: Long?, kind: String): Long =
        dao.insertWaitGap(WaitGap(waitSampleId = waitSampleId, startAt = startAt, endAt = endAt, kind = kind))

    fun waitGapsSince(since: Long): Flow<List<WaitGap>> = dao.waitGapsSince(since)

    // Within two miles (flat-earth approximation) counts as the same place; missing coordinates
    // count as the same place too.
    private fun samePlace(lat1: Double?, lng1: Double?, lat2: Double?, lng2: Double?): Boolean {
        // When either point lacks coordinates the check always passes, so merging then depends
        // only on timing.
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) return true
        val dLat = lat1 - lat2
        // Longitude degrees shrink with latitude, so they are scaled by the cosine of the mean
        // latitude. At 45° a 0.03° longitude difference is only about 0.021° of equivalent
        // distance.
        val dLng = (lng1 - lng2) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0))
        // Degrees to miles at about 69 miles per degree, so the cutoff is roughly 2/69 ≈ 0.029
        // degrees. Example: 0.02° of latitude apart is about 1.38 miles, which counts as the same
        // place.
        return kotlin.math.sqrt(dLat * dLat + dLng * dLng) * 69.0 <= 2.0
    }

    fun zoneSamplesSince(since: Long): Flow<List<ZoneSample>> = dao.zoneSamplesSince(since)
    fun waitSamplesSince(since: Long): Flow<List<WaitSample>> = dao.waitSamplesSince(since)
    fun engagedSince(since: Long): Flow<List<EngagedSegment>> = dao.engagedSince(since)
    // DoorDash deliveries only.
    fun deliveryQualifyingSince(since: Long): Flow<Int> = dao.qualifyingSince(since, app = "doordash")
    // DoorDash-only.
    fun forecastDeliveries(since: Long): Flow<List<ForecastDelivery>> =
        dao.forecastDeliveries(since, app = "doordash")

    /** Wait exposure since [since]; not filtered by app. */
    fun forecastWaitExposure(since: Long): Flow<List<ForecastWaitExposure>> =
        dao.forecastWaitExposure(since)

    /** DoorDash delivery timestamps since [since]. */
    fun deliveryTimestampsSince(since: Long): Flow<List<Long>> =
        dao.deliveryTimestampsSince(since, app = "doordash")

    // Offer captures since [since] by speed at capture, DoorDash only; unknown-speed rows are
    // returned separately.
    fun drivingOffersSince(since: Long, minSpeedMps: Double): Flow<List<OfferCapture>> =
        dao.drivingOffersSince(since, minSpeedMps, app = "doordash")
    fun waitingOffersSince(since: Long, minSpeedMps: Double): Flow<List<OfferCapture>> =
        dao.waitingOffersSince(since, minSpeedMps, app = "doordash")
    fun unknownSpeedOffersSince(since: Long): Flow<List<OfferCapture>> =
        dao.unknownSpeedOffersSince(since, app = "doordash")

    // Watch state for an address, looked up by street prefix.
    suspend fun warnStateFor(street: String): AddressWarning? =
        warnLookupKey(street)?.let { dao.addressWarningByPrefix("$it%") }

    suspend fun setWarnOnOffer(addressId: Long, warn: Boolean) {
        dao.setWarnOnOffer(addressId, warn)
    }

    /**
     * Manually flag a displayed offer address to watch (warn on offer). Adds the Address row if
     * it has none, then sets warnOnOffer=true. No-op (returns null) when the text is not an address
     * shape. Idempotent: re-flagging an existing watched address just re-asserts it. Returns the
     * address id, or null if skipped.
     */
    suspend fun flagAddressFromOffer(displayStreet: String): Long? {
        val street = displayStreet.trim()
        // An address shape is a leading house number, one space, then a non-space character, as in
        // "12 Main".
        if (!street.contains(Regex("""^\d+ \S"""))) return null
        val normalized = normalize(street)
        // The watch lookup matches by street prefix, so an address already stored under a longer
        // street string is reused rather than inserted again.
        val existing = warnStateFor(street)
        val id = existing?.addressId ?: run {
            val inserted = dao.insertAddressIgnore(
                Address(displayStreet = street, normalized = normalized, warnOnOffer = true)
            )
            // insertAddressIgnore returns -1 when a row with this key already exists, so the
            // existing row is looked up by its normalized form. If that lookup also fails, the
            // flag is skipped.
            if (inserted != -1L) inserted else (dao.findByNormalized(normalized)?.id ?: return null)
        }
        dao.setWarnOnOffer(id, true)
        return id
    }

    /**
     * No-tip stats for an offer's street, matched by address key prefix. Null unless the street
     * looks like an address and has at least one no-tip.
     */
    suspend fun noTipperFor(street: String): NoTipperStat? {
        val key = addressKey(street)
        // The same address-shape check is applied to the key rather than the raw street, because
        // the prefix match below depends on the key's form.
        if (!key.contains(Regex("""^\d+ \S"""))) return null
        val stats = dao.addressStatsByPrefix("$key%") ?: return null
        // Stats that exist but have zero no-tips are treated the same as having no stats.
        return stats.takeIf { it.noTipCount > 0 }
    }

    /** Open a new engaged segment; endedAt starts equal to startedAt. [offerGroupId] tags the
     *  row when given. */
    suspend fun beginEngagedSegment(startedAt: Long, offerGroupId: Long? = null): Long =
        dao.insertEngagedSegment(
            EngagedSegment(startedAt = startedAt, endedAt = startedAt, miles = 0.0, offerGroupId = offerGroupId)
        )

}
