/*
 * Builds a ZoneInsight by passing samples, delays and vertices unchanged to toZoneInsight.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.WaitSample
import com.quanetec.app.data.ZoneSample
import com.quanetec.app.data.ZoneVertex

internal suspend fun InsightsViewModel.buildZoneBusyness(
            samples: List<ZoneSample>, delays: List<WaitSample>, verts: List<ZoneVertex>,
        ): ZoneInsight =
            toZoneInsight(samples, delays, verts)
