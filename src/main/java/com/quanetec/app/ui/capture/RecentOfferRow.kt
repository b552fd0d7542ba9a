package com.quanetec.app.ui.capture

import com.quanetec.app.data.SeenOffer

/**
 * One row of the recent-offers review. [addressId] non-null names a saved address linked to the
 * row; null means there is none.
 */
data class RecentOfferRow(
    val offer: SeenOffer,
    val flagged: Boolean,
    val addressId: Long?,
)
