/*
 * Builds and draws the "what pays" lead card. whatPaysLead condenses the where-to-wait, forecast,
 * offer-judgment and optional wait-shape views into labelled lines, plus a records footer taken
 * from liveness. WhatPaysCard renders that lead inside a SectionCard and routes row taps to
 * onWhere or onWhen according to each line's LeadTap. whatPaysLoading supplies the state used
 * before any payload, and whatPaysInfo supplies the card's info sheet.
 */
package com.quanetec.app.ui.insights

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanetec.app.data.Money

/** The compact "what pays" lead: one row per line, tappable when the line points to where or when. */
@Composable
fun WhatPaysCard(lead: WhatPaysLead, onWhere: () -> Unit, onWhen: () -> Unit) {
    SectionCard("What pays in your market", whatPaysInfo(lead)) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // While loading, only the qualifier is drawn, so the empty default lines and footer of
            // a loading lead never show.
            if (lead.loading) {
                Qualifier("Reading your record…")
            } else {
                lead.lines.forEach { line ->
                    val onTap = when (line.tap) {
                        LeadTap.WHERE -> onWhere
                        LeadTap.WHEN -> onWhen
                        null -> null
                    }
                    // The clickable modifier is added only when a handler exists. The same
                    // non-null check drives the arrow in LeadLabelRow, so a row shows "›" exactly
                    // when it responds to taps.
                    Column(
                        modifier = (if (onTap != null) Modifier.clickable(onClick = onTap) else Modifier)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        LeadLabelRow(line.label, tappable = onTap != null, signal = line.signal, need = line.need)
                        CardClaim(line.text)
                    }
                }
                Text(
                    lead.footer,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun LeadLabelRow(label: String, tappable: Boolean, signal: Boolean, need: String?) {
    InsightsExtras.SignalTitleRow(signal, need, Modifier.fillMaxWidth()) {
        // A tappable label gets two spaces and "›" appended, so "WHERE" becomes "WHERE  ›".
        Text(
            if (tappable) "$label  ›" else label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

/** The "What pays in your market" lead: one line per advice card, and a footer on the records. */
data class WhatPaysLead(
    val loading: Boolean,
    val lines: List<LeadLine> = emptyList(),
    val footer: String = "",
)

/** Before the first payload: only the loading qualifier shows. */
fun whatPaysLoading(): WhatPaysLead = WhatPaysLead(loading = true)

/** One line each for where to wait, when to dash, which offers to take and how long to wait. */
fun whatPaysLead(
    judgment: OfferJudgment,
    whereToWait: WhereToWaitView,
    forecast: DashForecast,
    waitShape: WaitShapeView?,
    liveness: AiLiveness,
    readiness: Readiness,
): WhatPaysLead {
    /**
     * Each signal is computed once and supplies the speaking flag and need text for its line's
     * label row.
     */
    val where = whereToWaitSignal(whereToWait)
    val whenSignal = forecastSignal(forecast, readiness)
    val offers = offerJudgeSignal(judgment)
    val lines = buildList {
        // WHERE uses the full card sentence only when the view can speak. Otherwise it shows the
        // view's abstention, or the fixed fallback when that abstention is null.
        add(
            LeadLine(
                "WHERE",
                if (whereToWait.canSpeak) whereToWaitCardSentence(whereToWait)
                else whereToWait.abstention ?: WHERE_TO_WAIT_CARD_FALLBACK,
                LeadTap.WHERE, where.speaking, where.need,
            ),
        )
        add(
            LeadLine(
                "WHEN",
                if (forecast.state == ForecastState.READY) {
                    "${forecast.dayLabel} ${forecast.windowLabel}: about ${Money.formatCents(forecast.estHourlyCents)}/hr."
                } else {
                    "Not enough ${forecast.dayLabel.ifEmpty { "this weekday" }} deliveries yet to name your best hours."
                },
                LeadTap.WHEN, whenSignal.speaking, whenSignal.need,
            ),
        )
        add(
            LeadLine(
                "OFFERS",
                if (judgment.canSpeak) offerJudgeVerdict(judgment) else offerJudgeAbstention(judgment),
                null, offers.speaking, offers.need,
            ),
        )
        // WAITING is added only for a present, non-absent wait shape, so the lead holds three or
        // four lines. An empty claim falls back to the state line.
        waitShape?.takeIf { !it.isAbsent }?.let { v ->
            val s = waitShapeSignal(v)
            add(LeadLine("WAITING", waitShapeClaim(v).ifEmpty { waitShapeStateLine(v) }, null, s.speaking, s.need))
        }
    }
    /**
     * Without evidence the footer names the window, so windowDays 30 reads "No records in the last
     * 30 days yet."
     */
    val footer = if (liveness.hasEvidence) livenessNewestLine(liveness) else "No records in the last ${liveness.windowDays} days yet."
    return WhatPaysLead(false, lines, footer)
}

/** The lead's info sheet: what each line reads from. */
fun whatPaysInfo(lead: WhatPaysLead): List<String> = buildList {
    add("Each line sums up one card below from your own records: where you wait, when you dash, which offers you take and how long you wait.")
    add("Tap WHERE for the where-to-wait map, WHEN for the forecast.")
    // The sheet ends with the shared signal-dot legend lines.
    addAll(signalDotLines())
}
