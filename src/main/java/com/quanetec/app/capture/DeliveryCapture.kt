package com.quanetec.app.capture

/**
 * A delivery offer read off the screen: who it's for, where it goes and which store it's from.
 */
data class DeliveryCapture(
    val customerName: String?,   // null if the screen doesn't show one
    val addressLine1: String,
    val addressLine2: String?,   // apartment/unit when present
    val storeName: String,       // merchant
    /**
     * Set only for a multiple-orders offer: the group the order belongs to and how many orders
     * the offer covers.
     */
    val offerGroupId: Long? = null,
    val offerOrderCount: Int? = null,
) {
    /**
     * Address line 2 is appended after a comma only when non-null, so "12 Oak St" with "Apt 4"
     * gives "12 Oak St, Apt 4". An empty string still adds the comma.
     */
    val displayAddress: String
        get() = listOfNotNull(addressLine1, addressLine2).joinToString(", ")
}
