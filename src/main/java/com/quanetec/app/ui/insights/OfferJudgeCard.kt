package com.quanetec.app.ui.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quanetec.app.data.Money

import kotlin.math.abs
import kotlin.math.roundToLong

@Composable
fun OfferJudgeSection(j: OfferJudgment) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An abstention message or canSpeak being false both suppress the verdict, so no confound
        // shows without a verdict either.
        if (j.abstention != null || !j.canSpeak) {
            Qualifier(offerJudgeAbstention(j))
        } else {
            Text(
                offerJudgeVerdict(j),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            offerJudgeConfoundFor(j)?.let { Qualifier(it) }
        }
    }
}

const val OFFER_JUDGE_CONFOUND =
    "Not counting the hit to your acceptance rate — losing Platinum could reverse this."

/** The Platinum confound rides on every verdict that favours selectivity: the
 * replay can't model what a lower acceptance rate costs you, and that's
 * exactly what could reverse the verdict. */
fun offerJudgeConfoundFor(j: OfferJudgment): String? =
    if (j.selectivityWins) OFFER_JUDGE_CONFOUND else null

/** Verdict + confound exactly as positioned at rest. */
fun offerJudgeAtRest(j: OfferJudgment): List<String> =
    if (j.abstention == null && j.canSpeak)
        /**
         * Must keep the same order as OfferJudgeSection, verdict then confound, since this list is
         * meant to mirror the card at rest.
         */
        listOfNotNull(offerJudgeVerdict(j), offerJudgeConfoundFor(j))
    else
        listOf(offerJudgeAbstention(j))

/** The held-out claim as one plain English sentence, led by the sample (the
 * driver's own trips). Null when fewer than two policies were tested. */
fun offerJudgeEvidenceLine(j: OfferJudgment): String? {
    if (j.policies.size < 2) return null
    val sample = "Across the ${j.offers} ${if (j.offers == 1) "trip" else "trips"} " +
        "in your last 30 days that Tipper could fully price, "
    if (j.selectivityWins) {
        return sample + offerJudgeRulesClause(j) + "."
    }
    // When selectivity didn't win, the sentence reports only the strictest rule, the last policy,
    // not every rule tested.
    val worst = j.policies.last()
    val delta = worst.deltaPerMonthCents
    // The sign is spent on the verb below, so the amount is formatted from the absolute value;
    // deltas outside Int range would wrap in toInt.
    val amt = Money.formatCents(abs(delta).toInt())
    // A zero threshold skips nothing by price, so the rule is named as plain "offers" rather than
    // by quantile.
    val rule = if (worst.thresholdCents > 0) offerJudgeRuleName(j.policies.lastIndex) else "offers"
    val sentence = buildString {
        append(sample)
        append("skipping ").append(rule)
        if (delta < 0) {
            append(" would have cost you about $amt a month" +
                " — the extra waiting cost more than the better offers made up for.")
        } else {
            append(" would have earned you about $amt more a month" +
                " — the better offers more than made up for the extra waiting.")
        }
        // Reached only when neither flag is set; if selectivity lost outright the sentence ends
        // without the caveat.
        if (!j.selectivityWins && !j.selectivityLoses) {
            append(" At least one of the stricter rules tested came out too close to call")
            append(" on your record so far, so this isn't a finding yet.")
        }
    }
    return sentence
}

/** Names a rule by the quantile of offers it skips —
 * "the quarter that paid least per hour". */
fun offerJudgeRuleName(index: Int): String {
    // Index 0 is the baseline of taking every offer, so rule idx maps to quantile idx-1; an index
    // past the declared list falls to the generic name.
    val q = PRE_DECLARED_QUANTILES.getOrNull(index - 1)
    return when (q) {
        0.5 -> "the half that paid least per hour"
        0.25 -> "the quarter that paid least per hour"
        null -> "the offers that paid least per hour"
        else -> "the ${(q * 100).roundToLong()}% that paid least per hour"
    }
}

private fun outcomeOf(p: PolicyResult) = when {
    // A win needs both the point estimate and the low bound above zero, so a positive delta whose
    // interval reaches zero stays UNSURE.
    p.deltaPerMonthCents > 0 && p.deltaLowCents > 0 -> RuleOutcome.WON
    // A loss needs the whole interval below zero; a negative delta whose high bound is at or above
    // zero reads as too close to call.
    p.deltaHighCents < 0 -> RuleOutcome.LOST
    else -> RuleOutcome.UNSURE
}

/** True when selectivity won and, among the rules after the first, some rule
 * won but a stricter rule after it lost: being a bit pickier pays, being much
 * pickier doesn't. */
fun offerJudgeOnlyABit(j: OfferJudgment): Boolean {
    if (!j.selectivityWins) return false
    val outcomes = j.policies.drop(1).map(::outcomeOf)
    // Only the first win matters: any loss at a stricter rule after it, even past intervening
    // UNSURE rules, makes this true.
    val firstWin = outcomes.indexOf(RuleOutcome.WON)
    return firstWin >= 0 && outcomes.drop(firstWin + 1).contains(RuleOutcome.LOST)
}

/** How the tested strategies came out as prose: each rule named with the
 * dollars, joined so losses and wins read as a sequence with a turn in it,
 * closed with a summary when the outcomes form a clear pattern. */
private fun offerJudgeRulesClause(j: OfferJudgment): String {
    val outcomes = j.policies.drop(1).map(::outcomeOf)
    val clause = buildString {
        // forEachIndexed counts from 0 after the drop, so i indexes outcomes while idx keeps the
        // position in policies for naming the rule.
        j.policies.withIndex().drop(1).forEachIndexed { i, (idx, p) ->
            val amt = Money.formatCents(abs(p.deltaPerMonthCents).toInt())
            val magnitude = if (p.deltaPerMonthCents < 0) {
                "cost you about $amt a month"
            } else {
                "earned you about $amt more a month"
            }
            val join = when {
                i == 0 -> ""
                // Matching outcomes join with "and", a change of outcome with "but", so a win
                // after a loss reads as a turn.
                outcomes[i] == outcomes[i - 1] -> ", and "
                else -> ", but "
            }
            append(join).append("skipping ").append(offerJudgeRuleName(idx))
            append(" would have ").append(magnitude)
            if (outcomes[i] == RuleOutcome.UNSURE) append(" (too close to call)")
        }
    }
    val close = when {
        // A win followed by a loss at a stricter rule: thinning the offers
        // pays off, but only a little.
        offerJudgeOnlyABit(j) -> " — being a bit pickier paid, being much pickier didn't"
        // Every rule after the baseline must have won; one UNSURE or loss leaves the clause
        // without a summary.
        outcomes.all { it == RuleOutcome.WON } ->
            " — the better offers more than made up for the extra waiting"
        else -> ""
    }
    return clause + close
}

/** The usual-pace line shown in the result: pay per hour of waiting plus
 * driving, and how many trips paid less than that. */
fun offerJudgeBarLine(j: OfferJudgment): String {
    val bar = Money.formatCents(j.barPerHourCents.toInt())
    val behind = if (j.belowBar == 0) "No trip you took paid less than that per hour."
        else "${j.belowBar} of ${j.offers} trips paid less than that per hour."
    // The rate counts only the pay of trips it could time, but the waiting it
    // divides by is all the waiting Tipper recorded.
    val avail = String.format("%.1f", j.availableHours)
    val engaged = String.format("%.1f", j.engagedHours)
    return "Your usual pace is about $bar an hour, waiting and driving together: " +
        "what you were paid for the trips where Tipper recorded the tip and the " +
        "distance, divided by $avail hours of waiting Tipper recorded plus " +
        "$engaged hours on those trips. Only those trips' pay is counted but all " +
        "your waiting is, so it runs a little under your true rate. $behind"
}

fun offerJudgeVerdict(j: OfferJudgment): String = when {
    // The "a bit" wording must be tested before the plain win, since both need selectivityWins.
    j.selectivityWins && offerJudgeOnlyABit(j) ->
        "Being a bit pickier looks like it would pay in your area."
    j.selectivityWins -> "Being pickier looks like it would pay in your area."
    j.selectivityLoses -> "Taking almost every offer is paying off in your area."
    else -> "Can't tell yet whether skipping cheap offers would earn you more in your area — " +
        "your record so far fits either answer."
}

fun offerJudgeAbstention(j: OfferJudgment): String =
    j.abstention ?: "Not enough offer history yet to compare strategies."

/** Everything the info sheet expands: the finding, the definitions, the
 * measured error, and the window the verdict is drawn from. */
fun offerJudgeInfo(j: OfferJudgment): List<String> = buildList {
    // The evidence and pace lines depend on a speakable judgment; the general explanations are
    // added regardless.
    if (j.canSpeak) {
        offerJudgeEvidenceLine(j)?.let(::add)
        add(offerJudgeBarLine(j))
    }
    add("This replays your own offer history under stricter rules than you actually used, and asks what each would have earned you. It is a test of a strategy against your own market, not general advice.")
    add("Your usual pace is what you already earn per hour, waiting and driving together. An offer beats it only if its own pay per hour, counting the drive, comes out higher. Turning down an offer means more waiting for the next one, and the replay counts that time against you.")
    j.minutes?.let { m ->
        add("How long a trip takes is estimated from ${m.n} of your measured deliveries, and is typically off by about ${String.format("%.0f", m.residualSdMin)} minutes either way. How often offers come is measured only from waiting Tipper recorded, so time it didn't see isn't counted.",)
    }
    add("The verdict is about your own market as your record stands now. It's worked out again each time you open this screen, from the ${j.offers} ${if (j.offers == 1) "trip" else "trips"} in your last 30 days that Tipper could fully price, so it changes as your record does.",)
    // Matches offerJudgeConfoundFor: the Platinum explanation appears exactly when the confound
    // note is shown.
    if (j.selectivityWins) {
        add("About the Platinum note: turning offers down lowers your acceptance rate, and dropping below Platinum's cutoff can cost you Platinum offers. The replay can't measure what that would cost you, so the verdict leaves it out — which is why it could reverse.")
    }
}
