package com.quanetec.app.data

/** Features that can be gated behind an entitlement. */
enum class PaidFeature { INSIGHTS, FORECAST, TIP_MAP, OFFER_SPEED, WHERE_TO_WAIT }
