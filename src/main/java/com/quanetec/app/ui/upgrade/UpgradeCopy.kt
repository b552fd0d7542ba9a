package com.quanetec.app.ui.upgrade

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
