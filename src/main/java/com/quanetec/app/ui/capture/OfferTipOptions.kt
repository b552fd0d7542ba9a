package com.quanetec.app.ui.capture

import com.quanetec.app.data.OfferTipCandidate
import com.quanetec.app.data.OfferTipReading

/**
 * The offer-tip candidates for this capture, plus the reading they came from, if any.
 */
data class OfferTipOptions(
    val reading: OfferTipReading?,
    val candidates: List<OfferTipCandidate>,
)
