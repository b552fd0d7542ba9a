package com.quanetec.app.ui.insights

import com.quanetec.app.data.OfferCapture
import kotlinx.coroutines.flow.FlowCollector

    // Splits the captured offers at weekStart into this week and last week.
    internal class OfferWeekCollector<T>(
        private val collector: FlowCollector<OfferWeek>,
        private val weekStart: Long
    ) : FlowCollector<List<OfferCapture>> {
        /**
         * Each list replaces the last one whole, so both weeks are recomputed from scratch on
         * every emission.
         */
        override suspend fun emit(value: List<OfferCapture>) {

            // Offers captured exactly at weekStart count as this week; everything earlier, however
            // old, lands in last week.
            collector.emit(
                OfferWeek(
                    thisWeek = value.filter { it.capturedAt >= weekStart }.econ(),
                    lastWeek = value.filter { it.capturedAt < weekStart }.econ(),
                    platGain = value.filter { it.capturedAt >= weekStart && it.platinum }.size,
                    weekOffers = value.filter { it.capturedAt >= weekStart }.size,
                    lastPlat = value.filter { it.capturedAt < weekStart && it.platinum }.size,
                    lastOffers = value.filter { it.capturedAt < weekStart }.size
                )
            )
        }
    }
