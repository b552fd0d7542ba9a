package com.quanetec.app.ui.insights

/** The extra insight views carried alongside a snapshot. */
data class ExtrasPayload(
    val deadMiles: DeadMilesPayload = DeadMilesPayload(),
    val judgment: OfferJudgment = OfferJudgment(),
    val whereToWait: WhereToWaitView = WhereToWaitView(),
    val liveness: AiLiveness = AiLiveness(),
    /** The wait-shape view, if one is available. */
    val waitShape: WaitShapeView? = null,
)
