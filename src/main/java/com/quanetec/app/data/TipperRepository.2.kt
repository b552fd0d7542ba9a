package com.quanetec.app.data

import kotlinx.coroutines.flow.Flow

/**
 * Repository over TipperDao; an address row is shared by every delivery logged with the same
 * normalized text, while each call adds its own entry.
 */
class TipperRepository(private val dao: TipperDao) {

    /**
     * Logs a delivery. Creates/links an Address by normalized text key, and always drops a
     * new timestamped TipEntry (visits accumulate per address).
     */
    suspend fun logDelivery(
        displayAddress: String,
        latitude: Double?,
        longitude: Double?,
        tipped: Boolean?,
        tipAmountCents: Int?,
        note: String?,
        timestamp: Long,
        miles: Double? = null,
        baseCents: Int? = null,
        peakCents: Int? = null,
        storeName: String? = null,
        offerGroupId: Long? = null,
        customerName: String? = null,
        platform: String? = null
    ): Long {
        // Trimming before normalizing keeps the stored display text and the lookup key built from
        // the same string.
        val display = displayAddress.trim()
        val normalized = normalize(display)
        // A lookup first avoids an insert attempt for addresses already known; coordinates of an
        // existing address are never updated here.
        val existing = dao.findByNormalized(normalized)
        val addressId = if (existing != null) {
            existing.id
        } else {
            val inserted = dao.insertAddressIgnore(
                Address(displayAddress = display, normalizedAddress = normalized, latitude = latitude, longitude = longitude)
            )
            if (inserted == -1L) {
                // The insert was ignored because the normalized address already exists; reuse it.
                dao.findByNormalized(normalized)?.id
                    ?: error("Failed to resolve address")
            } else {
                inserted
            }
        }

        // A declined tip is stored as zero cents; an unknown answer keeps a null amount.
        val resolvedTip = when (tipped) {
            true -> tipAmountCents
            // A false answer discards any amount passed in.
            false -> 0
            null -> null
        }

        dao.insertEntry(
            TipEntry(
                addressId = addressId,
                timestamp = timestamp,
                tipped = tipped,
                tipAmountCents = resolvedTip,
                note = note?.trim()?.ifEmpty { null },
                miles = miles,
                baseCents = baseCents,
                peakCents = peakCents,
                storeName = storeName?.trim()?.ifEmpty { null },
                offerGroupId = offerGroupId,
                customerName = tidyName(customerName),
                platform = platform
            )
        )
        // Returns the address id, not the new entry id, so callers can link further data to the
        // address.
        return addressId
    }

    fun pendingCaptures(): Flow<List<PendingCapture>> = dao.pendingCaptures()

    fun readyCaptureCount(): Flow<Int> = dao.readyCaptureCount()

    fun pendingCount(): Flow<Int> = dao.pendingCount()
}
