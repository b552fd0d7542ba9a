package com.quanetec.app.capture

import android.util.Log

import com.quanetec.app.data.ServiceLocator

/** Matches the Earnings offers against recorded tips and logs how many matched. */
internal suspend fun matchEarningsTips(offers: List<EarningsOffer>) {
    val repository = ServiceLocator.repository
    val matched = repository.matchTips(offers)
    // A zero count logs nothing, so only Earnings reads that matched a tip leave a line.
    if (matched > 0) Log.d("TipperCapture", "matched $matched tip(s) from Earnings")
}
