package com.quanetec.app.ui.upgrade

import com.quanetec.app.data.Entitlements
import com.quanetec.app.data.PaidFeature

/**
 * What the Upgrade screen shows, and which call-to-actions apply.
 */
internal data class UpgradeCopy(
  val title: String,
  val headline: String,
  val body: String,
  val offersPurchase: Boolean,
  val offersKeyEntry: Boolean,
)

/** The Upgrade screen's copy for [feature]: a subscription pitch, or a re-check prompt when a stored key has lapsed. */
internal fun upgradeCopy(feature: PaidFeature, access: Entitlements.Access): UpgradeCopy {
  val title = when (feature) {
    PaidFeature.INSIGHTS -> "Insights"
    PaidFeature.FORECAST -> "Forecast"
    PaidFeature.TIP_MAP -> "Tip map"
    PaidFeature.OFFER_SPEED -> "Offer speed"
    PaidFeature.WHERE_TO_WAIT -> "Where to wait"
  }
  return if (access == Entitlements.Access.NEEDS_RECHECK) {
    UpgradeCopy(
      title = title,
      headline = "Your license needs re-checking",
      body = "Tipper couldn't confirm your license lately. Connect to the internet and enter your key again to unlock $title.",
      offersPurchase = false,
      offersKeyEntry = true,
    )
  } else {
    UpgradeCopy(
      title = title,
      headline = "$title comes with a subscription",
      body = "A subscription adds Insights and the maps. Recording is yours forever, with or without one.",
      offersPurchase = true,
      offersKeyEntry = true,
    )
  }
}
