package com.quanetec.app.capture

/**
 * Hands each accepted multiple-orders offer (more than one pickup store) a group id, which the
 * delivery captures that follow carry until the next offer.
 */
class OfferGroupTracker {
    var current: Long? = null
        private set
    private var orderCount: Int? = null

    fun onOffer(pickupStoreCount: Int?, now: Long) {
        val multiple = (pickupStoreCount ?: 1) > 1
        current = if (multiple) now else null
        orderCount = if (multiple) pickupStoreCount else null
    }

    fun stamp(capture: DeliveryCapture): DeliveryCapture =
        if (current == null) capture else capture.copy(offerGroupId = current, offerOrderCount = orderCount)

    companion object {
        /** A short log-safe label of a group id. */
        fun tag(groupId: Long?): String = groupId?.let { "#" + it % 10_000 } ?: "none"
    }
}
