package com.quanetec.app.data

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Stores a returned card capture, resolves its address and writes the matching
// tip entry under a lock.
class TipperRepository(private val context: Context) {

    private val dao: TipperDao = TipperDatabase.get(context).tipperDao()

    // Serializes return-capture saves.
    private val returnLock = Mutex()

    /**
     * Returns null when the pending row is not a return capture, false when it is missing or no
     * save plan comes out, and otherwise the result of the entry insert. Early returns leave the
     * withLock block, so the lock is released.
     */
    suspend fun saveReturnCapture(
        id: Long, tipCents: Int?, baseCents: Int?, peakCents: Int?,
    ): Boolean? = returnLock.withLock {
        val capture = dao.getPending(id) ?: return false
        if (!ReturnPay.isReturnRow(capture)) return null          // not a return capture
        val plan = ReturnPay.savePlan(capture, tipCents, baseCents, peakCents) ?: return false

        val display = capture.displayAddress.trim()
        // Addresses are matched on the normalized form, so spelling variants of one display
        // address share a row.
        val normalized = normalize(display)
        val existing = dao.findByNormalized(normalized)
        val addressId = existing?.id ?: run {
            val newId = dao.insertAddressIgnore(
                Address(displayAddress = display, normalizedAddress = normalized)
            )
            // An ignored insert returns -1; the row already exists, so look it up again.
            if (newId != -1L) newId
            else dao.findByNormalized(normalized)?.id
                ?: error("Failed to resolve address")
        }

        val tipRecord = TipRecord.fromEnteredAmount(plan.tipCents)
        // The entry is dated by when the card was captured, not by when it is saved.
        val returnedAt = capture.capturedAt

        val saved = dao.insertEntryForPending(
            id,
            TipEntry(
                addressId = addressId,
                capturedAt = returnedAt,
                tipped = tipRecord.tipped,
                amountCents = tipRecord.amountCents,
                note = plan.note,
                milesEstimate = if (ReturnPay.isHeld(capture)) offerMilesFor(capture) else null,
                baseCents = plan.baseCents,
                peakCents = plan.peakCents,
                storeLabel = capture.storeLabel.trim().ifEmpty { null },
                offerGroupId = capture.offerGroupId,
                customerName = tidyName(capture.customerName),
                platform = capture.platform,
            )
        )
        // Only whether a tip was typed is logged, never the amount.
        crumb("return: card saved (saved=$saved, payOnly=${plan.payOnly}, tip=${if (plan.tipCents != null) "typed" else "unknown"})")
        return saved
    }
}
