package com.quanetec.app.data

import kotlinx.coroutines.flow.Flow

class TipperRepository(
    private val dao: TipperDao,
    private val geocoder: AddressGeocoder,
) {
    /**
     * Geocodes saved store-location rows that lack coordinates. Results outside the
     * market are rejected. Returns the number of rows updated.
     */
    suspend fun geocodeMissingStoreLocations(): Int {
        val pending = dao.storeLocationsMissingCoords()
        // Returns before loading addresses, so nothing is read or logged when there is no work.
        if (pending.isEmpty()) return 0
        // Coordinates of known addresses define the market that [StoreGeocodeGate] checks against.
        val market = dao.allAddresses().mapNotNull { a ->
            val lat = a.latitude; val lng = a.longitude
            if (lat != null && lng != null) lat to lng else null
        }
        var done = 0
        var outOfMarket = 0
        for (loc in pending) {
            val result = geocoder.lookup(loc.displayAddress).firstOrNull()
            // Rows with no result or missing coordinates are neither counted as done nor as out of
            // market, so they stay pending for a later run.
            if (result?.latitude != null && result.longitude != null) {
                if (StoreGeocodeGate.accepts(loc.displayAddress, result.latitude, result.longitude, market)) {
                    dao.updateStoreLocationCoords(loc.id, result.latitude, result.longitude, "geocoded")
                    done++
                } else {
                    outOfMarket++   // rejected by the market gate; the row is left unchanged
                }
            }
        }
        crumb("store geo: geocoded=$done, out_of_market=$outOfMarket, pending=${pending.size}")
        return done
    }
    // ---------- Activity / tips ----------

    /** DoorDash tip statistics since [since]. */
    fun tipTotals(since: Long): Flow<TipTotals> =
        dao.tipTotals(since, "doordash")

    /** The best DoorDash tip seen between [since] and [before]. */
    fun bestTipBetween(since: Long, before: Long): Flow<Int?> =
        dao.bestTipBetween(since, before, "doordash")

    // ---------- Zones ----------

    /** All zones. */
    fun zones(): Flow<List<Zone>> = dao.zones()

    /** The zone currently in use. */
    fun activeZone(): Flow<Zone?> = dao.activeZone()

    /** Vertices of the active zone. */
    fun zoneVertices(): Flow<List<ZoneVertex>> = dao.activeZoneVertices()

    fun verticesForZone(zoneId: Long): Flow<List<ZoneVertex>> = dao.verticesForZone(zoneId)

    /** Creates a named zone; a blank name falls back to "Zone". */
    suspend fun createZone(name: String): Long {
        val id = dao.insertZone(
            Zone(name = name.trim().ifBlank { "Zone" }),
        )
        // The first zone becomes the active one.
        if (dao.zoneCount() == 1) setActiveZone(id)
        return id
    }

    suspend fun renameZone(id: Long, name: String) {
        dao.renameZone(id, name.trim().ifBlank { "Zone" })
    }

    /** Deletes a zone's vertices and the zone row. When no zone is active
     *  afterwards, the first remaining zone is activated. */
    suspend fun deleteZone(id: Long) {
        dao.deleteVerticesForZone(id)
        dao.deleteZone(id)
        // A deleted active zone leaves no active row; only then is a replacement chosen, so
        // deleting an inactive zone never changes which zone is active.
        if (dao.activeZoneId() == null) {
            dao.firstZoneId()?.let { setActiveZone(it) }
        }
    }

    suspend fun setActiveZone(id: Long) {
        // Clearing first keeps at most one zone flagged active; marking before clearing would
        // unset the new one too.
        dao.clearActiveZones()
        dao.markActiveZone(id)
    }

    /** Replaces a zone's outline. An empty list just clears it. */
    suspend fun saveZoneVertices(zoneId: Long, points: List<Pair<Double, Double>>) {
        // Old vertices are removed before inserting, so a shorter outline leaves no stale higher
        // ordinals behind.
        dao.deleteVerticesForZone(zoneId)
        if (points.isEmpty()) return
        // Ordinals follow list order starting at 0, e.g. three points get ordinals 0, 1, 2.
        dao.insertVertices(
            points.mapIndexed { i, (lat, lng) ->
                ZoneVertex(zoneId = zoneId, ordinal = i, latitude = lat, longitude = lng)
            },
        )
    }

    /**
     * Replaces the active zone's outline.
     * Creates a default active zone when none is active yet.
     */
    suspend fun saveZone(points: List<Pair<Double, Double>>) {
        // When the active zone is missing, the new zone is inserted already flagged active, so no
        // setActiveZone call is needed.
        val zoneId = dao.activeZoneId() ?: dao.insertZone(
            Zone(name = "My zone", isActive = true),
        )
        saveZoneVertices(zoneId, points)
    }
}
