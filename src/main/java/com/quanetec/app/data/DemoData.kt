package com.quanetec.app.data

/**
 * The sample data that "Load demo data" puts in place of the user's own: one zone and a handful of
 * addresses with a week of deliveries. Times are relative to when [build] runs.
 */
object DemoData {

    /** One list per table that a demo load replaces. */
    data class Bundle(
        val addresses: List<Address>,
        val entries: List<TipEntry>,
        val pendings: List<PendingCapture> = emptyList(),
        val offers: List<OfferCapture> = emptyList(),
        val zoneSamples: List<ZoneSample> = emptyList(),
        val waitSamples: List<WaitSample> = emptyList(),
        val vertices: List<ZoneVertex>,
        val zones: List<Zone>,
        val engagedSegments: List<EngagedSegment> = emptyList(),
        val reimbursements: List<Reimbursement> = emptyList(),
        val waitPositions: List<WaitPosition> = emptyList(),
        val offerTipReadings: List<OfferTipReading> = emptyList(),
        val offerTipCandidates: List<OfferTipCandidate> = emptyList(),
        val dashSessions: List<DashSession> = emptyList(),
        val tipUpdateProposals: List<TipUpdateProposal> = emptyList(),
        val storeLocations: List<StoreLocation> = emptyList(),
        val seenOffers: List<SeenOffer> = emptyList(),
    )

    private const val DAY_MS = 24 * 60 * 60 * 1000L

    fun build(now: Long = System.currentTimeMillis()): Bundle {
        val streets = listOf("101 Demo Street", "202 Sample Avenue", "303 Example Road")
        val addresses = streets.mapIndexed { i, s ->
            Address(id = i + 1L, displayAddress = s, normalizedAddress = s.lowercase(), latitude = 37.77 + i * 0.01, longitude = -122.42)
        }
        // (address id, days ago, tip cents: 0 is no tip, null is not known yet)
        val rows = listOf(
            Triple(1L, 1, 500), Triple(1L, 3, 700), Triple(2L, 2, null),
            Triple(2L, 5, 0), Triple(3L, 4, 1200), Triple(3L, 6, 300),
        )
        val entries = rows.mapIndexed { i, (addr, days, tip) ->
            TipEntry(
                id = i + 1L, addressId = addr, timestamp = now - days * DAY_MS,
                tipped = tip?.let { it > 0 }, tipAmountCents = tip,
                miles = 2.5 + i, baseCents = 300, storeName = "Demo Diner",
            )
        }
        val zone = Zone(id = 1, name = "Demo zone", createdAt = now, active = true)
        val vertices = listOf(37.76 to -122.43, 37.76 to -122.41, 37.80 to -122.41, 37.80 to -122.43)
            .mapIndexed { i, (lat, lng) -> ZoneVertex(id = i + 1L, zoneId = 1, ordinal = i, latitude = lat, longitude = lng) }
        return Bundle(addresses = addresses, entries = entries, vertices = vertices, zones = listOf(zone))
    }
}
