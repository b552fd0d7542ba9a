/*
 * Builds each advice card's CardSignal: a speaking flag from its state, plus the need from that
 * card's need function.
 */
package com.quanetec.app.ui.insights

/** Whether each advice card speaks, and what it still needs. */
fun offerJudgeSignal(j: OfferJudgment): CardSignal =
    CardSignal(j.selectivityWins || j.selectivityLoses, offerJudgeNeed(j))

/**
 * Speaking also needs a known confidence, not only canSpeak.
 */
fun whereToWaitSignal(v: WhereToWaitView): CardSignal =
    CardSignal(v.canSpeak && v.confidence != SpotConfidence.UNKNOWN, whereToWaitNeed(v))

/**
 * Only a READY forecast speaks; Readiness feeds just the need.
 */
fun forecastSignal(f: DashForecast, r: Readiness): CardSignal =
    CardSignal(f.state == ForecastState.READY, forecastNeed(f, r))

fun waitShapeSignal(v: WaitShapeView): CardSignal =
    CardSignal(v.speaks, waitShapeNeed(v))

fun livenessSignal(v: AiLiveness): CardSignal =
    CardSignal(v.hasEvidence, livenessNeed(v))
