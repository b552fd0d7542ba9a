package com.quanetec.app.ui.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One section, two sentences: what the cards are working from, and when the
// newest record among it was seen.

/// The line naming the date of the newest record.
fun livenessNewestLine(v: AiLiveness): String =
    "Newest record: ${livenessDate(v.newestAt)}."

/// The same two sentences [AiLivenessSection] shows, as plain text.
fun livenessAtRest(v: AiLiveness): List<String> {
    // With no evidence, newestAt is 0, so the date line is replaced by the no-data note.
    if (!v.hasEvidence) return listOf(livenessClaim(v), THIN)
    return listOf(livenessClaim(v), livenessNewestLine(v))
}

/// The claim plus either the no-data note or the newest-record line; pulses
/// when a new record arrives.
@Composable
fun AiLivenessSection(v: AiLiveness) {
    // The pulse is keyed on newestAt, so it fires only when a newer record arrives. It stays still
    // when motion is turned off.
    Column(
        modifier = Modifier.newRecordPulse(v.newestAt, motionEnabled()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keep this branch in step with livenessAtRest, so the plain text and the screen show the
        // same two sentences.
        if (!v.hasEvidence) {
            CardClaim(livenessClaim(v))
            Qualifier(THIN)
            return
        }
        CardClaim(livenessClaim(v))
        Qualifier(livenessNewestLine(v))
    }
}

/// Counts of what the cards work from, with singular or plural wording.
fun livenessClaim(v: AiLiveness): String =
    if (!v.hasEvidence) "Nothing new in the last ${v.windowDays} days."
    else "Working from your last ${v.windowDays} days: ${v.deliveries} " +
        (if (v.deliveries == 1) "delivery" else "deliveries") + ", ${v.waits} " +
        (if (v.waits == 1) "wait" else "waits") + " and ${v.offers} " +
        (if (v.offers == 1) "offer" else "offers") + "."

/// The info sheet lines for this section.
fun aiLivenessInfo(v: AiLiveness): List<String> = buildList {
    add("This is a running check that the analysis has current data to work from \u2014 the same idea as the \"Last saw the Dasher app\" line in Settings.")
    add("It counts what the cards are working from: deliveries, waits between offers, and offers seen.")
    add(livenessWindowNote(v))
    add("It does not say the numbers above are confident. A card that says it can't tell yet still can't tell \u2014 that's a judgement about the data, and this line is only about whether there is any.")
    // The date sentence is added only when there is a date to show.
    if (v.hasEvidence) {
        add("The date is the newest delivery, wait or offer on record, shown as a calendar date so it reads right whenever you look.")
    }
    addAll(signalDotLines())
}

/**
 * The wording keeps "days" plural, so a windowDays of 1 reads "1 days".
 */
fun livenessWindowNote(v: AiLiveness): String =
    "These counts cover the last ${v.windowDays}" +
        " days \u2014 most cards read that stretch, on purpose, since markets drift. Worth the wait is the exception: it keeps every wait ever recorded, so its counter never goes down."

private const val THIN =
    "The cards above have nothing recent to work from. This fills in on your next dash."
