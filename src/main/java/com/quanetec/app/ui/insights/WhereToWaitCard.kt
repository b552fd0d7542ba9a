/*
 * Turns a WhereToWaitView into the where-to-wait card, both as a Compose section and as a plain
 * list of the same text lines. Both paths check the same gate first: an abstention, or a view that
 * cannot speak, collapses the card to a single qualifier. Otherwise the order is the summary
 * sentence, its notes, the timing qualifier, a block per ranked spot, the thin-places line and the
 * closing window note. whereToWaitCardLines repeats the composable's text order without the
 * per-spot figures, so a change to one path should be matched in the other. whereToWaitInfo builds
 * the separate explainer paragraphs from the view's cell size, coverage and timing.
 */
package com.quanetec.app.ui.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanetec.app.data.Money
import com.quanetec.app.ui.map.whereToWaitLeaderSentence

/**
 * Shown in place of the card's figures when there is not yet enough waiting to compare spots.
 */
const val WHERE_TO_WAIT_CARD_FALLBACK: String =
    "Not enough waiting in any one place yet to compare spots."

/**
 * The caveat that closes this card and its text description.
 */
const val WHERE_TO_WAIT_WINDOW_NOTE: String =
    "Only places you stopped to wait count — not a customer's door, not wherever you switched the dash on. If you always " +
        "wait at the same spot, only its numbers keep updating; the others stop getting new data."

/** The where-to-wait section: the summary sentence, its notes, and one block per ranked spot. */
@Composable
fun WhereToWaitSection(v: WhereToWaitView) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val abstention = v.abstention
        // An abstention message wins over the fallback; the fallback constant shows only when
        // there is no abstention but canSpeak is false.
        if (abstention != null || !v.canSpeak) {
            Qualifier(abstention ?: WHERE_TO_WAIT_CARD_FALLBACK)
            // This leaves only the Column lambda, so nothing below renders in this state, not even
            // the window note.
            return@Column
        }
        Text(
            text = whereToWaitCardSentence(v),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        for (note in whereToWaitCardNotes(v)) {
            Qualifier(note)
        }
        val timingNote = v.timing
        // For example, partName "evening" with 12 of 20 visits reads "Most of this comes from your
        // evenings — 12 of 20 stops …".
        if (timingNote != null) Qualifier(cardTimingQualifier(timingNote))
        // Only ranked spots get their own block; the rest are summed up in the thin-places line.
        val onBoardStates = v.spots.filter { it.ranked }
        for (spot in onBoardStates) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = spotLabel(spot),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // The estimated hourly wage, counting driving time, when one is available.
                spot.wageCentsPerHour?.let { w ->
                    val line =
                        "About ${Money.formatCents(w.toInt())} an hour of your time here, counting your waiting and the time " +
                            "to drive each delivery (estimated)"
                    Text(text = line, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                }
                val money = Money.formatCents(spot.centsPerHour.toInt())
                // One decimal place, so 2.46 offers an hour shows as "2.5".
                val rate = "%.1f".format(spot.offersPerHour)
                Text(
                    text = "Offers worth $money per hour of waiting here · $rate offers per hour of waiting",
                    style = MaterialTheme.typography.bodyMedium,
                    // Faded when the wage line above is shown, so the wage stays the main figure.
                    color = if (spot.wageCentsPerHour == null) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
                // offerWeight can be fractional, so it is rounded to the nearest whole count for
                // display: 3.6 becomes 4, and the singular "offer" appears only when the rounded
                // value is 1.
                val offers = Math.round(spot.offerWeight).toInt()
                // Seconds become hours at one decimal place: 5400 s shows as "1.5".
                val hours = "%.1f".format(spot.waitSeconds / 3600.0)
                val spells = "${spot.spells} ${if (spot.spells == 1) "wait" else "waits"}"
                val evidenceLine =
                    buildString {
                        append("$offers ${if (offers == 1) "offer" else "offers"} reached you here · ")
                        append("you stayed put here $hours h over $spells")
                        // The clause is added only for a positive count, and that count picks
                        // between "wait" and "waits".
                        if (spot.censoredSpells > 0) {
                            val miss = if (spot.censoredSpells == 1) "wait" else "waits"
                            append(" — that time includes ${spot.censoredSpells} $miss when no offer came here")
                        }
                    }
                Text(
                    text = evidenceLine,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                spotContrastLine(v, spot)?.let { line -> Qualifier(line) }
            }
        }
        // Places waited at but not often enough to rank — absent when none.
        thinPlacesLine(v)?.let { line ->
            Text(
                text = line,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The window note always closes the card whenever the card speaks, matching the last entry
        // of whereToWaitCardLines.
        WindowNote(WHERE_TO_WAIT_WINDOW_NOTE)
    }
}

/**
 * Says which part of the day most of the stops behind these figures come from.
 */
fun cardTimingQualifier(t: BoardTiming): String =
    "Most of this comes from your ${t.partName}s — ${t.visits} of ${t.totalVisits} stops — so read these figures as what your " +
        "${t.partName}s have paid, not your whole day."

/**
 * The spot's own timing-contrast line, or null when the spot has no contrast or there is no timing.
 */
fun spotContrastLine(
    v: WhereToWaitView,
    spot: WaitSpot,
): String? {
    // Both the spot's contrast and the view's timing must be present; missing either one drops the
    // line.
    val shift = spot.timingContrast ?: return null
    val t = v.timing ?: return null
    val total = spot.visitsByPart.sum()
    // partIndex must be a valid index into visitsByPart. For example, [3, 5, 2] with index 1 gives
    // "5 of 10 stops here".
    val part = spot.visitsByPart[t.partIndex]
    // Only MORE reads as bigger; any other contrast value is worded as smaller.
    val adjective = if (shift == TimingContrast.MORE) "A bigger" else "A smaller"
    return "$adjective share of ${t.partName} stops here than at your other spots put together — $part of $total stops here."
}

/**
 * The line naming how many waited-at places were not ranked, or null when there are none.
 */
fun thinPlacesLine(v: WhereToWaitView): String? {
    // Unranked spots get no block of their own, so they are counted here instead. A count of 1
    // gives "1 other place … compare it yet".
    val thin = v.spots.count { !it.ranked }
    if (thin == 0) return null
    val places = if (thin == 1) "place" else "places"
    val them = if (thin == 1) "it" else "them"
    return "You've also waited at $thin other $places, but not often enough to compare $them yet."
}

/**
 * The text lines `WhereToWaitSection` shows, in order, without the per-spot figures.
 */
fun whereToWaitCardLines(v: WhereToWaitView): List<String> =
    buildList {
        // This is the same gate as the composable, so the text list and the rendered card stay in
        // step.
        if (v.abstention != null || !v.canSpeak) {
            add(v.abstention ?: WHERE_TO_WAIT_CARD_FALLBACK)
        } else {
            add(whereToWaitCardSentence(v))
            addAll(whereToWaitCardNotes(v))
            v.timing?.let { add(cardTimingQualifier(it)) }
            // Only the ranked spots' contrast lines are listed; their figure lines are left out of
            // this text form.
            v.spots.filter { it.ranked }.forEach { spot -> spotContrastLine(v, spot)?.let { add(it) } }
            thinPlacesLine(v)?.let { add(it) }
            add(WHERE_TO_WAIT_WINDOW_NOTE)
        }
    }

/**
 * Picks the lead sentence from the view's confidence. The ranked count is used only in the UNKNOWN
 * wording.
 */
internal fun whereToWaitCardSentence(v: WhereToWaitView): String {
    val named = v.spots.count { it.ranked }
    val wageBasis = v.onWageBasis
    // This always yields "10%", the band quoted in both wordings of the EQUIVALENT sentence.
    val band = "%.0f%%".format(10.0)
    return when (v.confidence) {
        // The leader wording is delegated, with the flag that says whether the figures are on a
        // wage basis.
        SpotConfidence.DIFFERENTIATED -> whereToWaitLeaderSentence(wageBasis)
        SpotConfidence.EQUIVALENT -> if (wageBasis) {
            "These spots have paid about the same for your time — each within $band of their combined rate. " +
                "Where you wait hasn't mattered much."
        } else {
            "Offers here have paid about the same per hour of waiting — each spot within $band of their combined " +
                "rate. Where you wait hasn't mattered much."
        }
        // For example, with totalWaitHours 3.24, allWaitHours 7.0 and two ranked spots, this reads
        // "you stayed put for 3.2 of your 7.0 h … enough to list 2 spots".
        SpotConfidence.UNKNOWN -> {
            val stayed = "%.1f".format(v.totalWaitHours)
            val parked = "%.1f".format(v.allWaitHours)
            val enough = "$named ${if (named == 1) "spot" else "spots"}"
            "Early numbers — you stayed put for $stayed of your $parked h of waiting: enough to list $enough, not " +
                "yet to highlight one. They firm up with more parked waits."
        }
    }
}

/**
 * The notes shown right after `whereToWaitCardSentence`: the leader's name when there is one, then the ordering note.
 */
internal fun whereToWaitCardNotes(v: WhereToWaitView): List<String> =
    buildList {
        // The leader's name is added only for DIFFERENTIATED, and skipped if leaderNameSentence
        // returns null.
        if (v.confidence == SpotConfidence.DIFFERENTIATED) {
            leaderNameSentence(v)?.let { add(it) }
        }
        // The ordering note is added in every case, so this list is never empty.
        add("Listed by how many times you've waited at each.")
    }

/**
 * The explainer body for the where-to-wait card.
 */
fun whereToWaitInfo(v: WhereToWaitView): List<String> =
    buildList {
        // The paragraphs come in a fixed order. The third one derives the spot size and coverage:
        // a cellDegrees of 0.02 gives "1.4 miles", and a coverage of 0.83 gives "83%".
        add(
            "Every offer arrives somewhere. This groups the places you have actually chosen to stop and wait, " +
                "and asks what an hour at each has been worth.",
        )
        // The escaped dollar signs print a literal "$" before X and Y rather than starting a
        // template.
        add(
            "Each spot can show two figures. The first (\"About \$X an hour of your time here … (estimated)\") " +
                "is an estimate of what an hour there works out to once you count the driving too — the one to " +
                "compare with your usual hourly pay. The second (\"Offers worth \$Y per hour of waiting\") counts " +
                "only the waiting, not the driving, so it is the bigger of the two.",
        )
        // The cell size in miles, at about 69 miles per degree of latitude.
        add(
            "Each spot is about ${"%.1f".format(v.cellDegrees * 69)} miles across (north to south) — a size " +
                "Tipper works out from where your own offers bunch together, because a spot means something " +
                "different in a dense city and on a rural route. ${"%.0f".format(v.coverage * 100)}% of the " +
                "offers that ended one of your waits reached you at a rated spot; the others reached you away " +
                "from any spot with enough history.",
        )
        add(
            "An offer counts only at the spot where it arrived. Waiting you did at a spot before moving on still " +
                "counts there, as time with no offer, and so do waits that ended before any offer came — those " +
                "lower that spot's figure. A place where no offer ever reached you isn't rated, so it isn't listed.",
        )
        // The timing paragraph is added only when the view carries a timing. Otherwise the
        // explainer ends with the counting rules above.
        v.timing?.let { t ->
            add(
                "A note on WHEN: ${t.visits} of the ${t.totalVisits} stops behind these spots were " +
                    "${t.partName} stops, so this card describes your ${t.partName}s better than other " +
                    "parts of your day. Stops are counted, not minutes — otherwise a few long stops would " +
                    "outvote many short ones and name the wrong time of day.",
            )
        }
    }
