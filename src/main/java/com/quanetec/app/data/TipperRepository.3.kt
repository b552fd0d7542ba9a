package com.quanetec.app.data

import com.quanetec.app.capture.DeliveryCapture
import com.quanetec.app.capture.OfferGroupTracker
import com.quanetec.app.capture.StoreName

class TipperRepository(private val dao: TipperDao) {

    // The most recent drop-off seen (address key + time).
    @Volatile private var lastDropoffSeen: Pair<String, Long>? = null

    // Records a captured delivery: merges it into a matching pending row when it
    // is the same delivery, otherwise inserts a new pending row.
    suspend fun recordCapture(raw: DeliveryCapture) {
        // The name is tidied first so every later customer comparison and stored name uses the
        // cleaned form.
        val capture = raw.copy(customerName = tidyName(raw.customerName))

        val displayAddress = capture.displayAddress.trim()
        val addressLine1 = capture.addressLine1.trim()
        // Without both address parts there is nothing to match on, so the capture is dropped
        // without any row written.
        if (displayAddress.isBlank() || addressLine1.isBlank()) return

        // Set before any dedup decision, so even captures skipped as duplicates still count as the
        // most recent drop-off seen.
        lastDropoffSeen = addressKeyOf(displayAddress) to System.currentTimeMillis()

        // Only captures from the last twelve hours are considered.
        val recentMillis = System.currentTimeMillis() - 43_200_000L
        // Only the first whitespace-separated token plus a space is used as a coarse database
        // filter, e.g. "123 Main St" gives "123 "; streetMatches then narrows the rows to the
        // actual street.
        val streetPrefix = addressLine1.split(Regex("\\s+")).first() + " "
        // Recent captures on the same street for the same customer.
        val candidates = dao.findRecentCapturesByAddress(streetPrefix, recentMillis, "doordash")
            .filter { streetMatches(it.displayAddress, addressLine1) }
            .filter { sameCustomer(it.customerName, capture.customerName) }

        if (capture.storeName.isNotBlank()) {
            // A pending row still awaiting its tip but with no store yet gets
            // this capture's store filled in.
            val withApt = candidates.firstOrNull {
                // Only a row with a blank store key that is still awaiting its tip takes this
                // store; the row's existing group and count win over the capture's, which only
                // fill gaps.
                it.storeKey.isBlank() && it.status == "awaiting_tip"
            }
            if (withApt != null) {
                dao.updatePending(
                    withApt.copy(
                        storeName = capture.storeName,
                        storeKey = capture.storeName,
                        offerGroupId = withApt.offerGroupId ?: capture.offerGroupId,
                        offerOrderCount = withApt.offerOrderCount ?: capture.offerOrderCount,
                    )
                )
                crumb("capture: store filled into blank pending row (group=" +
                    OfferGroupTracker.tag(withApt.offerGroupId ?: capture.offerGroupId) + ")")
                // This branch returns early, so siblings have to be backfilled here as well as
                // after the insert.
                backfillGroupSize(capture.offerGroupId, capture.offerOrderCount, recentMillis)
                return
            }
            val sameStoreAndAddress = candidates.filter {
                StoreName.matches(it.storeKey, capture.storeName)
            }
            // Same store + same address: a duplicate only when the offer batch agrees.
            if (sameStoreAndAddress.isNotEmpty()) {
                // A store and address match alone is not enough, because the same store can send
                // two orders to one address in separate offers; such captures drop through and may
                // still merge or insert.
                if (sameDeliveryByOffer(
                        sameStoreAndAddress.map { it.offerGroupId }, capture.offerGroupId)) {
                    // Refresh the stored rows from this frame (name, group, order count).
                    val update = duplicateFrameUpdate(
                        sameStoreAndAddress,
                        capture.customerName,
                        incomingGroup = capture.offerGroupId,
                        incomingOrderCount = capture.offerOrderCount,
                    )
                    for (row in update.rows) {
                        dao.updatePending(row)
                    }
                    // One crumb is logged per row whose placeholder name was replaced, so the log
                    // count matches the rows changed.
                    repeat(update.namesUpgraded) {
                        crumb("capture: customer name upgraded from placeholder")
                    }
                    if (update.groupFilled) {
                        crumb("capture: group filled into pending row (group=" +
                            OfferGroupTracker.tag(capture.offerGroupId) + ")")
                        backfillGroupSize(
                            capture.offerGroupId, capture.offerOrderCount, recentMillis)
                    }
                    crumb("capture: duplicate skipped (store+address match)")
                    return
                }
                crumb("capture: same store+address kept apart (different offer)")
            }
            // The same delivery seen again under a different label is merged
            // into the existing row.
            val sameDelivery = candidates.firstOrNull {
                sameDeliveryDespiteLabel(it, capture)
            }
            if (sameDelivery != null) {
                dao.updatePending(
                    sameDelivery.copy(
                        storeName = capture.storeName,
                        storeKey = capture.storeName,
                        customerName = betterName(sameDelivery.customerName, capture.customerName),
                        offerGroupId = sameDelivery.offerGroupId ?: capture.offerGroupId,
                        offerOrderCount = sameDelivery.offerOrderCount ?: capture.offerOrderCount,
                    )
                )
                crumb("capture: relabelled duplicate merged (same customer+address)")
                return
            }
        } else if (candidates.isNotEmpty()) {
            crumb("capture: duplicate skipped (blank store, address match)")
            return
        }

        val storeNote = if (capture.storeName.isBlank()) "blank" else "yes"
        val groupTag = OfferGroupTracker.tag(capture.offerGroupId)
        crumb("capture: pending inserted (store=$storeNote, group=$groupTag, orders=${capture.offerOrderCount ?: "?"})")
        dao.insertPending(
            PendingCapture(
                createdAt = System.currentTimeMillis(),
                storeName = capture.storeName,
                storeKey = capture.storeName,
                customerName = capture.customerName,
                displayAddress = displayAddress,
                offerGroupId = capture.offerGroupId,
                offerOrderCount = capture.offerOrderCount,
            )
        )
        // Siblings in the same offer batch may still carry a smaller order count.
        backfillGroupSize(capture.offerGroupId, capture.offerOrderCount, recentMillis)
    }

    // Raises the order count of awaiting rows in this offer batch to the
    // group's known order count.
    private suspend fun backfillGroupSize(groupId: Long?, orderCount: Int?, recentMillis: Long) {
        // Counts below 2 say nothing about a stacked batch, so a single-order or unknown group
        // never rewrites its siblings.
        if (groupId == null || orderCount == null || orderCount < 2) return
        val awaiting = dao.findAllAwaiting(recentMillis, "doordash")
        var raised = 0
        for (row in awaiting) {
            // A null stored count is treated as 0, so a row with no count is always raised; rows
            // already at or above the group count are left as they are.
            if (row.offerGroupId == groupId && (row.offerOrderCount ?: 0) < orderCount) {
                dao.updatePending(row.copy(offerOrderCount = orderCount))
                raised++
            }
        }
        if (raised > 0) {
            crumb("capture: STACK confirmed (group=${OfferGroupTracker.tag(groupId)}, orders=$orderCount, siblings raised=$raised)")
        }
    }

}
