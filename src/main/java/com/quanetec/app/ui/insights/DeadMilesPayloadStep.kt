package com.quanetec.app.ui.insights

import com.quanetec.app.data.DashMileage
import com.quanetec.app.data.DashSession
import com.quanetec.app.data.EngagedSegment
import com.quanetec.app.data.WaitPosition
import com.quanetec.app.data.WaitSample

/** The dead-miles surface: totals plus the per-week split for the window from [since] to [now]. */
fun deadMilesPayloadStep(
    since: Long,
    now: Long,
): suspend (DashMileage, List<WaitSample>, Map<Long, List<WaitPosition>>, List<EngagedSegment>, List<DashSession>) -> DeadMilesPayload =
    { totalMileage, waits, positionsBySession, segments, weekSessions ->
        DeadMilesPayload(
            DeadMilesView(totalMileage, deadMilesFrom(waits, positionsBySession)),
            deadMilesWeeks(since, now, weekSessions, waits, positionsBySession),
        )
    }
