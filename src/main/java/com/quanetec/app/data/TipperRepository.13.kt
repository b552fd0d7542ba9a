package com.quanetec.app.data

import kotlinx.coroutines.flow.Flow

class TipperRepository(internal val dao: TipperDao) {

    /**
     * Refines a stored engaged segment in place. A 0 id extends nothing. The time range is the union
     * of both, miles keep the bigger figure, base and peak pay fall back to the stored value when the
     * new one is not positive, and an existing offer-group link is kept.
     */
    suspend fun extendEngagedSegment(
        id: Long, startedAt: Long, endedAt: Long, miles: Double,
        baseCents: Int, peakCents: Int, offerGroupId: Long?,
    ) {
        // The stored row is read first so each field can be merged; if no row exists, the new
        // values are written as given.
        if (id == 0L) return
        val current = dao.engagedSegmentById(id)
        dao.updateEngagedSegment(
            EngagedSegment(
                id = id,
                startedAt = minOf(startedAt, current?.startedAt ?: startedAt),
                endedAt = maxOf(endedAt, current?.endedAt ?: endedAt),
                miles = maxOf(miles, current?.miles ?: miles),
                baseCents = if (baseCents > 0 || current == null) baseCents else current.baseCents,
                peakCents = if (peakCents > 0 || current == null) peakCents else current.peakCents,
                offerGroupId = current?.offerGroupId ?: offerGroupId,
            ),
        )
    }

    suspend fun beginDashSession(startedAt: Long, startReason: String = "observed"): Long {
        // Close any sessions still open before starting a new one.
        closeAbandonedDashes()
        return dao.insertDashSession(
            DashSession(
                startedAt = startedAt,
                endedAt = startedAt,
                lastSeenAt = startedAt,
                startReason = startReason,
            ),
        )
    }

    // Returns whether an open session was updated.
    suspend fun extendDashSession(
        id: Long,
        endedAt: Long,
        lastSeenAt: Long,
        idleMiles: Double,
        deliveryMiles: Double,
        pausedMiles: Double,
    ): Boolean {
        if (id == 0L) return false
        return dao.extendOpenDashSession(
            id, endedAt, lastSeenAt, idleMiles, deliveryMiles, pausedMiles,
        ) > 0
    }

    suspend fun endDashSession(
        id: Long,
        reason: String,
        endedAt: Long? = null,
        lastSeenAt: Long? = null,
        idleMiles: Double = 0.0,
        deliveryMiles: Double = 0.0,
        pausedMiles: Double = 0.0,
        vouched: Boolean = false,
    ) {
        if (id == 0L) return
        // When vouched with an end time, the given values are written as the closing values in one
        // call, and the extend-then-close path below is skipped.
        if (vouched && endedAt != null) {
            val audited = lastSeenAt ?: endedAt
            dao.closeDashSessionWithValues(
                id, reason, endedAt, audited, idleMiles, deliveryMiles, pausedMiles,
            )
            return
        }
        // Without vouching, values only go through the open-session update, which reports false
        // for a closed or missing session, so a closed session keeps its figures; the close then
        // runs either way.
        if (endedAt != null) {
            extendDashSession(
                id, endedAt, lastSeenAt ?: endedAt, idleMiles, deliveryMiles, pausedMiles,
            )
        }
        dao.closeDashSession(id, reason)
    }

    suspend fun closeAbandonedDashes(): Int {
        val openSessions = dao.openDashSessions()
        for (session in openSessions) {
            dao.closeDashSession(session.id, "abandoned")
        }
        return openSessions.size
    }

    /**
     * The last open session is returned; beginDashSession closes others before opening one, so
     * normally there is only one.
     */
    suspend fun openDashSession(): DashSession? = dao.openDashSessions().lastOrNull()

    fun dashMileageSince(since: Long): Flow<DashMileage> = dao.dashMileageSince(since)

    fun dashSessionsSince(since: Long): Flow<List<DashSession>> = dao.dashSessionsSince(since)

}
