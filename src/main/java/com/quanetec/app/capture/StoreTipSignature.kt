package com.quanetec.app.capture

/**
 * Builds a "store=cents" key, so two tips match only on identical name and amount.
 */
private val StoreTipSignature = { it: StoreTip -> "${it.storeName}=${it.tipCents}" }
