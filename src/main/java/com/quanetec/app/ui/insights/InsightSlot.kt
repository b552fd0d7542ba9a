package com.quanetec.app.ui.insights

/** One slot on the Insights screen — a section plus whether it's enabled. */
data class InsightSlot(val section: InsightSection, val enabled: Boolean)
