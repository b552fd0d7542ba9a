/*
 * Buckets a delivery with periodOf applied to the timestamp's hourOf, possibly null.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery

internal fun InsightsViewModel.statePeriod(it: AreaDelivery): Int? =
        periodOf(hourOf(it.timestamp))
