package com.quanetec.app.data

import com.quanetec.app.capture.ZoneReading
import kotlinx.coroutines.flow.Flow

class TipperRepository(private val dao: TipperDao) {

    /** Set the tip, base and peak on a pending capture and mark it ready. */
    suspend fun setCaptureTip(id: Long, tipCents: Int?, baseCents: Int?, peakCents: Int?) {
        // A missing id is ignored, so a capture already confirmed or dismissed is left alone.
        val p = dao.getPending(id) ?: return
        dao.updatePending(p.copy(
            status = "ready",
            tipCents = tipCents, baseCents = baseCents, peakCents = peakCents,
            readyAt = System.currentTimeMillis(),
        ))
    }

    /** Log a pending capture as a delivery with its entered tip, then drop the
     * pending row. */
    suspend fun confirmCapture(id: Long) {
        val p = dao.getPending(id) ?: return
        val tip = TipRecord.fromEnteredAmount(p.tipCents)
        // Logging comes before the delete, so a failure while logging leaves the pending row in
        // place to confirm again.
        logDelivery(p.displayAddress, null, null, tip.tipped, tip.amountCents, null, p.capturedAt,
            miles = offerMilesFor(p), base = p.baseCents, peak = p.peakCents,
            store = p.storeLabel, offerId = p.offerGroupId,
            customer = p.customerName, platform = p.platform)
        dao.deletePending(id)
    }

    /** Log a same-store-stack capture as tipped with an unknown amount, unless a tip
     * candidate of its offer is already assigned to it. Uses the stack's base when all
     * legs share one. Returns whether the capture was logged. */
    suspend fun confirmCaptureWithUnknownTip(id: Long): Boolean {
        val p = dao.getPending(id) ?: return false
        if (p.unmatchedReason != "same_store_stack") return false
        val offerId = p.offerGroupId ?: return false
        // A capture that already owns a tip candidate of its offer gets a real amount later, so
        // logging it now as an unknown tip would record it twice.
        if (dao.offerTipCandidates(offerId).any { it.assignedPendingId == id }) return false
        val reading = dao.offerTipReading(offerId)
        // Only a base shared by every leg is used: with per-leg bases of 500 and 500 the stack
        // base is 500, but with 500 and 650 there is no single value and the capture's own base is
        // kept.
        val stackBase = reading?.basePerLeg()?.distinct()?.singleOrNull()
        logDelivery(p.displayAddress, null, null, true, null, null, p.capturedAt,
            miles = offerMilesFor(p),
            base = stackBase ?: p.baseCents, peak = p.peakCents,
            store = p.storeLabel, offerId = p.offerGroupId,
            customer = p.customerName, platform = p.platform)
        dao.deletePending(id)
        return true
    }

    /** Forget a pending capture. */
    suspend fun dismissCapture(id: Long) {
        dao.deletePending(id)
    }

    /** Clear DoorDash pending captures that already have a logged delivery at the same
     * address within two hours of the capture. Captures ReturnPay never prunes are kept.
     * Returns the number cleared. */
    suspend fun pruneRecordedCaptures(): Int {
        val pending = dao.pendingFor("doordash")
        // With no pending captures the delivery list is never loaded.
        if (pending.isEmpty()) return 0
        val deliveries = dao.allDeliveriesWithArea("doordash")
        // Two hours either side of the capture.
        val matchWindowMs = 7_200_000L
        var cleared = 0
        for (p in pending) {
            // These captures stay even when a matching delivery exists at the same address and
            // time.
            if (ReturnPay.neverPruned(p)) continue
            val key = addressKey(p.displayAddress)
            val recorded = deliveries.any {
                // Addresses are compared through addressKey, so differently written forms of one
                // address can still match.
                addressKey(it.displayAddress) == key &&
                    Math.abs(it.timestamp - p.capturedAt) <= matchWindowMs
            }
            if (recorded) {
                dao.deletePending(p.id)
                cleared++
            }
        }
        return cleared
    }

    fun mapPoints(since: Long): Flow<List<MapPoint>> = dao.mapPoints(since)

    // Delivery and offer views, narrowed to DoorDash.

    fun deliveriesWithArea(): Flow<List<AreaDelivery>> = dao.deliveriesWithArea("doordash")
    fun offerCount(): Flow<Int> = dao.offerCount("doordash")
    fun platinumOfferCount(): Flow<Int> = dao.platinumOfferCount("doordash")
    fun offersSince(since: Long): Flow<List<OfferCapture>> = dao.offersSince(since, "doordash")
    /** Offers for tip-by-base economics. */
    fun offerEconomics(): Flow<List<OfferCapture>> = dao.economicsOffers("doordash")

    // Zone wait-time samples.
    suspend fun recordZoneSample(z: ZoneReading, latitude: Double? = null, longitude: Double? = null) {
        dao.insertZoneSample(ZoneSample(takenAt = System.currentTimeMillis(),
            waitLowMin = z.waitLowMin, waitHighMin = z.waitHighMin, inHotspot = z.inHotspot,
            latitude = latitude, longitude = longitude))
    }
    fun zoneByHour(since: Long): Flow<List<ZoneBucket>> = dao.zoneByHour(since)

}
