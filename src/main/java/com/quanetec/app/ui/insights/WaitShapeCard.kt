/*
 * Builds all the text of the wait-shape insight card from a WaitShapeView: a state line, a longer
 * detail, a scope note, a change note, the info paragraphs and a readiness row. waitShapeSentence
 * is the shared source of the finding text; the state line, the claim and the change note all
 * build on it. THIN has no sentence, so for THIN the state line, claim, detail and scope come out
 * empty, and waitShapeReadinessRow supplies a progress row instead. WaitShapeSection lays out the
 * state line, the scope and, when changedAtMs is set, the change note.
 */
package com.quanetec.app.ui.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * "Worth the wait?" — once you have been waiting a while, do offers come any
 * closer or any further off than they did at the start?
 */
@Composable
fun WaitShapeSection(v: WaitShapeView) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // For THIN this gets an empty line, because waitShapeStateLine returns "" when there is no
        // sentence.
        CardClaim(waitShapeStateLine(v))
        Qualifier(waitShapeScope(v))
        // The elvis return ends only the Column lambda, after the claim and qualifier are already
        // placed, so a null changedAtMs just drops the note; a null note from waitShapeChangeNote
        // is skipped the same way.
        waitShapeChangeNote(v, v.changedAtMs ?: return@Column)?.let { WindowNote(it) }
    }
}

/** The lines the card shows at rest: the state line and the scope, empty ones dropped. */
fun waitShapeAtRest(v: WaitShapeView): List<String> =
    listOf(waitShapeStateLine(v), waitShapeScope(v)).filter { it.isNotEmpty() }

/** The one line this card asserts, in full. Empty where there is no finding. */
fun waitShapeClaim(v: WaitShapeView): String {
    val line = waitShapeStateLine(v)
    // This guard stops an empty line being joined to THIN's empty detail as a lone space.
    if (line.isEmpty()) return ""
    return "$line ${waitShapeDetail(v)}"
}

fun waitShapeStateLine(v: WaitShapeView): String {
    // On a first look the count goes into the prefix instead of trailing the sentence, so it is
    // left out here to avoid showing it twice.
    val count = if (v.isFirstLook) "" else " ${waitShapeCount(v)}"
    val sentence = waitShapeSentence(v.state) ?: return ""
    val base = "$sentence$count."
    // With 12 events, a first look gives "First look (12 waits ending in an offer, all-time): the
    // longer a wait has run, …" and keeps the fragment lower-case after the colon; otherwise the
    // fragment is capitalised.
    return if (v.isFirstLook) {
        "First look ${waitShapeCount(v)}: $base"
    } else {
        base.replaceFirstChar { it.uppercase() }
    }
}

/** The finding for a state as a lower-case sentence fragment; null where there is none. */
fun waitShapeSentence(state: WaitShapeState) = when (state) {
    // Returning null here is what makes the state line, the claim and the change note treat THIN
    // as having no finding.
    WaitShapeState.THIN -> null
    WaitShapeState.WAIT_IT_OUT -> "the longer a wait has run, the closer the next offer has tended to be"
    WaitShapeState.CUT_SHORT -> "the longer a wait has run, the further off the next offer has tended to be"
    WaitShapeState.MEMORYLESS -> "how long you've already waited doesn't change what comes next"
    WaitShapeState.NO_LEAN_YET -> "can't tell yet if offers come quicker or slower late in a wait"
}

/**
 * The singular is used only when events is exactly 1, so 0 reads "0 waits".
 */
fun waitShapeCount(v: WaitShapeView) =
    "(${v.events} ${if (v.events == 1) "wait" else "waits"} ending in an offer, all-time)"

/**
 * Every non-THIN branch opens with the event count. The two directional branches splice in
 * minutesClause, which supplies its own leading space, and that is why their first sentence has no
 * trailing space.
 */
fun waitShapeDetail(v: WaitShapeView): String = when (v.state) {
    WaitShapeState.THIN -> ""
    WaitShapeState.WAIT_IT_OUT -> "Measured from ${v.events} of your waits that ended in an offer." +
        v.minutesClause(sooner = true) + " A long dry spell is further along, " +
        "not wasted — ending it part-way means sitting through the slow part and missing the payoff."
    WaitShapeState.CUT_SHORT -> "Measured from ${v.events} of your waits that ended in an offer." +
        v.minutesClause(sooner = false) + " A dry spell that has gone long is not building " +
        "toward anything, so breaking it off costs less than it feels like."
    WaitShapeState.MEMORYLESS -> "Measured from ${v.events} of your waits that ended in an offer. " +
        "${if (v.agedAtMinutes > 0) "At the start of a wait or ${v.agedAtMinutes} minutes in" else "At the start of a wait or well into one"}, " +
        "the time still to go until an offer has averaged about the same. " +
        "That is a real finding about your record, not a lack of data — so how long " +
        "you've already waited is not the lever worth watching."
    WaitShapeState.NO_LEAN_YET -> "From ${v.events} of your waits that ended in an offer so far, " +
        "your record can't yet tell whether, once a wait has run a while, the next offer " +
        "tends to come sooner or later than at the start — so it can't yet say whether waiting " +
        "out a dry spell or ending it pays better. If one does, more waits will show it here; " +
        "there may also genuinely be no difference."
}

/**
 * The fresh and aged waiting times, rounded to whole minutes, or nothing when
 * [WaitShapeView.minutesAreShowable] is false.
 */
private fun WaitShapeView.minutesClause(sooner: Boolean): String {
    // An empty result lets the next fixed sentence follow straight on, since that sentence starts
    // with its own space.
    if (!minutesAreShowable) return ""
    // roundToInt rounds halves upward, so 7.5 minutes shows as 8 and 7.4 shows as 7.
    val fresh = freshMinutes.roundToInt()
    val aged = agedMinutes.roundToInt()
    // The direction tag restates which way the aged time differs from the fresh one, to match the
    // state that called it.
    val direction = if (sooner) "shorter, not longer" else "longer, not shorter"
    return " At the start of a wait, the next offer has come after about " +
        "$fresh min on average; once a wait has run $agedAtMinutes minutes, " +
        "the time still to go has averaged about $aged min — $direction."
}

/**
 * CUT_SHORT gets a different pointer to Where to wait; every other state with a finding shares the
 * same wording.
 */
fun waitShapeScope(v: WaitShapeView): String = when (v.state) {
    WaitShapeState.THIN -> ""
    WaitShapeState.CUT_SHORT ->
        "From all your waits together, driving between spots included. " +
            "Other spots? Open Where to wait."
    else ->
        "From all your waits together, driving between spots included. " +
            "To compare places, open Where to wait."
}

/**
 * Tells the user what the card used to say before the finding changed, or null
 * when there is no earlier finding to quote.
 */
fun waitShapeChangeNote(v: WaitShapeView, changedAtMs: Long): String? {
    // The default locale decides the month name, for example "Mar 4". This is formatted before the
    // null checks below.
    val date = SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(changedAtMs))
    val was = v.changedFrom ?: return null
    // An earlier state of THIN has no sentence, so it also yields no note. Otherwise the old
    // fragment is quoted, capitalised and ended with a full stop.
    val sentence = waitShapeSentence(was)?.let { "\"${it.replaceFirstChar { c -> c.uppercase() }}.\"" }
        ?: return null
    // NO_LEAN_YET never asserted a direction, so the note does not add that the record no longer
    // shows it.
    if (was == WaitShapeState.NO_LEAN_YET) {
        return "Changed $date: this used to say $sentence"
    }
    return "Changed $date: this used to say $sentence Your record no longer shows that."
}

/** The text behind the card's "i": the detail, then how waits are measured and checked. */
fun waitShapeInfo(v: WaitShapeView): List<String> {
    val out = mutableListOf<String>()
    // THIN's detail is empty and is left out, so for THIN the list starts with the definition of a
    // wait.
    waitShapeDetail(v).takeIf { it.isNotEmpty() }?.let { out += it }

    out += "A wait is any stretch of your dash with no order in hand — parked " +
        "or driving around, it counts the same. It starts the moment you go empty-" +
        "handed and ends when an offer lands or the dash ends first."

    out += "This card looks at how long your waits have run before an offer " +
        "arrived, and asks one question: once a wait has been going a while, has " +
        "the next offer tended to come sooner than it would have at the start, " +
        "later, or about the same?"

    out += "It reads your own record and nothing else. It has no view of how " +
        "orders are handed out — only of how your waits have actually gone."

    out += "Waits that never got an offer still count. They are kept as \"at " +
        "least this long\", because you learned the wait had lasted that long " +
        "without learning what it would have become. Dropping them would quietly " +
        "make your waits look shorter than they are."

    // THIN explains the bar it still has to reach. States with findings instead explain when
    // rechecks happen and how an answer may change.
    if (v.state == WaitShapeState.THIN) {
        out += "It needs ${v.floor} waits that ended in an offer before it will " +
            "say anything, and you have ${v.events}. The bar is set where a " +
            "difference big enough to matter can be told apart from luck."
    } else {
        out += "It checks again at set points as your record grows, not after " +
            "every wait — checking constantly would eventually find a pattern " +
            "by luck alone."
        out += "An answer that points one way can only change by going back to " +
            "\"can't tell yet\" first, never straight to the opposite, so one " +
            "unusual stretch can't flip it."
    }
    return out
}

fun waitShapeReadinessRow(v: WaitShapeView): ReadinessRow? {
    // Only THIN gets a readiness row; once the card has any finding the row returns null.
    if (v.state != WaitShapeState.THIN) return null
    return ReadinessRow(
        title = "Worth the wait",
        detail = "A wait is any stretch of your dash with no order in hand — parked " +
            "or driving around, it counts the same — from the moment you go empty-" +
            "handed until an offer lands or the dash ends first. You have had " +
            "${v.events + v.censored} waits altogether: ${v.events} ended when an offer " +
            "came. The other ${v.censored} never got one. Only the waits that got an " +
            "offer fill this counter; the others still count, as waits that lasted at " +
            "least as long as they ran. At ${v.floor} it takes its first look at whether " +
            "a wait that has already run a while tends to end sooner or later than a " +
            "fresh one, which is what decides whether ending a long dry spell is " +
            "costing you time or saving it. The AI works that out from your own waits; " +
            "none of it is a rule anyone typed in.",
        count = "${v.events} of the ${v.floor} waits it needs",
    )
}
