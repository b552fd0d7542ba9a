package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import com.quanetec.app.data.EngagedSegment
import com.quanetec.app.data.MapPoint
import com.quanetec.app.data.OfferCapture
import com.quanetec.app.data.WaitPosition
import com.quanetec.app.data.WaitSample

/** Adds offer judgment, where-to-wait and liveness to the dead-miles payload. */
fun extrasPayloadStep(
    since: Long,
): suspend (
    DeadMilesPayload,
    List<OfferCapture>,
    Pair<List<AreaDelivery>, List<MapPoint>>,
    List<EngagedSegment>,
    Pair<List<WaitSample>, Map<Long, List<WaitPosition>>>,
) -> ExtrasPayload =
    { prior, offers, (deliveries, mapPoints), engagedSegments, (waitSamples, waitPositions) ->
        val offerJudgment = judgeOffers(offers, deliveries, engagedSegments, waitSamples)
        val waits =
            whereToWait(
                offers,
                deliveries,
                waitSamples,
                waitPositions,
                mapPoints,
                engagedSegments,
            )
        val liveness =
            aiLivenessFrom(
                since,
                30,
                deliveries.map { it.timestamp },
                waitSamples.map { it.capturedAt },
                offers.map { it.capturedAt },
            )
        ExtrasPayload(prior, offerJudgment, waits, liveness, null)
    }
