/*
 * Gives a delivery's DOW bucket index from its timestamp, possibly null.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery

internal fun InsightsViewModel.stateDow(it: AreaDelivery): Int? =
        dowOf(it.timestamp)
