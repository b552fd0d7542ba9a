package com.quanetec.app.ui.map

import android.os.Build
import com.quanetec.app.ui.insights.WhereToWaitView

/**
 * Every sentence the Maps screen shows the driver, kept in one place so each rule is worded once.
 */

/** Explains that a spot's time can include the drive away from it, up to the next location reading. */
const val DRIVE_AWAY_SENTENCE = "Driving between spots isn't drawn as waiting, with one exception: a spot's time runs until Tipper's next reading of where you were, so it can include the drive away from it up to that reading. All of it still counts in your totals everywhere else in the app."

/** An area needs at least this many offers before it gets a pin or a rating. */
const val PIN_MIN_OFFERS = 4

/** Added to an area's figures: only stayed-put spots are counted. */
const val STAYED_PUT_CLAUSE = "counts only spots where you stayed put — quick stops while driving through aren't counted"

/** From this zoom level on, places with little evidence are shown too. */
const val THIN_PLACES_MIN_ZOOM = 12.5

/**
 * Appended only to the full empty state, not the one-line summary.
 */
private const val UNMAPPED_REASON = "Marking those spots could send you to a customer's driveway."

/**
 * Uses a fixed 30-day window to match the where-to-wait map's range.
 */
const val WHERE_TO_WAIT_NO_WAITS = "No tracked waits in the last 30 days yet.\n\nPlaces you wait fill in here as you dash with location on."

/** Android 10, the first release with the “Allow all the time” location option. */
private const val FIRST_SDK_WITH_ALL_THE_TIME = 29

/** Whole minutes when there is at least one, otherwise seconds. */
fun formatWait(seconds: Int): String = if (seconds / 60 > 0) "${seconds / 60} min" else "${seconds}s"

/** Headline for a tapped offer-speed area: its single offer, or its wait per offer. */
fun areaSpeedHeadline(events: Int, exposureSeconds: Int, perOfferSeconds: Int): String =
    if (events == 1) "1 offer in ${formatWait(exposureSeconds)} of waiting here"
    else "About 1 offer every ${formatWait(perOfferSeconds)} of waiting here"

/** The measured areas with enough offers to be rated. */
fun rateableAreas(areas: WaitAreas): List<AreaWait> = areas.measured.filter { it.events >= PIN_MIN_OFFERS }

/**
 * The tapped area's note: its evidence, the stayed-put rule, how far it is from a pin, then how to
 * close. Parts are joined with " · ".
 */
fun offerSpeedAreaNote(events: Int, exposureSeconds: Int, noOfferWaits: Int = 0): String {
    val note = StringBuilder(areaEvidence(events, exposureSeconds, noOfferWaits))
    note.append(" · $STAYED_PUT_CLAUSE")
    // Negative or zero once the area has PIN_MIN_OFFERS offers, and then the countdown is skipped;
    // e.g. 1 offer gives "3 more offers", 3 gives "1 more offer".
    val toGo = PIN_MIN_OFFERS - events
    if (toGo > 0) note.append(" · $toGo more ${if (toGo == 1) "offer" else "offers"} here before it gets a pin")
    note.append(" · ＋ marks the centre of every area you can tap · tap here to close")
    return note.toString()
}

/**
 * The figures behind an area's colour: its offers and waiting time, including any waits there
 * when no offer came.
 */
fun areaEvidence(events: Int, exposureSeconds: Int, noOfferWaits: Int): String =
    buildString {
        // A single offer has no meaningful wait per offer, so its waiting time is left out.
        append(
            if (events == 1) "Only 1 offer here so far"
            else "$events offers in ${formatWait(exposureSeconds)} of waiting here"
        )
        // Zero or negative counts add nothing, so a plain area note stays one clause.
        if (noOfferWaits > 0) {
            append(" — the time includes $noOfferWaits ${if (noOfferWaits == 1) "wait" else "waits"} here when none came")
        }
    }

/**
 * The colour scale line, stated identically on every map, parameterised by what the colour
 * measures.
 */
fun heatRangeSentence(things: String, values: String) =
    "Colors are relative to your own $things; when your $values are all close, the map " +
        "stays in the middle colors on purpose."

/** Explains why a thinly backed area's colour and number can differ. */
fun colourWeighsOffersSentence() =
    "An area or pin with only a few offers is coloured closer to your typical wait per offer until more offers back it up, so its colour and its number can differ — the number shows exactly what happened there."

/** The colour range comes from the whole filter, not only what's on screen. */
fun heatRangeDetail() =
    "The colour range is worked out from everything in the current filter — not just what's on " +
        "screen — so nothing on screen need be red, and a colour can shift when you change the filter."

/**
 * Each sentence is added only when the map has that layer, so the help never describes dots or
 * pins that aren't drawn.
 */
fun offerSpeedQuickAnswer(
    hasPins: Boolean,
    hasParked: Boolean,
    hasDriving: Boolean,
    hasUnknown: Boolean,
    hasDead: Boolean
): String = buildString {
    // Red is fast, so a short wait per offer is the hot end of the scale.
    append("Colour is how long you've waited per offer in each area — red where offers came fast, ")
    append("yellow where they came slow. ").append(heatRangeSentence("areas", "wait times"))
    if (hasPins) {
        append(" The big pins are areas where $PIN_MIN_OFFERS or more offers reached you; ")
        append("the number is your wait per offer there.")
        append(crowdedPinsSentence())
    }
    // Dot kinds are listed in a fixed order and joined with commas; if none are present the whole
    // zoom sentence is skipped.
    val layers = buildList {
        if (hasParked) add("⚪ reached you parked")
        if (hasDriving) add("🟠 reached you driving (hidden until you tap the line at the bottom)")
        if (hasUnknown) add("grey had no speed reading")
    }
    if (layers.isNotEmpty()) {
        append(" Zoomed in, each small dot is one offer: ")
        append(layers.joinToString(", "))
        append('.')
    }
    if (hasDead) append(" ⊘ is a spot with a long total wait and no offer.")
    append(" Tap an area to see how many offers are behind its colour.")
}

/**
 * The offer-speed caption's second half: where the filtered offers came from, and whether the
 * driving ones in particular are drawn.
 */
fun drivingOffersLine(driving: Int, parked: Int, unknown: Int, shown: Boolean): String {
    // The empty case is checked on the sum, so any mix of zero counts gives the no-offers line.
    val total = driving + parked + unknown
    // Starts with a space so it can follow "parked" or "driving" directly; empty when every offer
    // had a speed.
    val noSpeed = if (unknown == 0) "" else
        if (unknown == 1) " (1 had no speed reading)" else " ($unknown had no speed reading)"
    // Order matters: all-parked must be caught before the mixed parked line, and the driving
    // branches are reached only when driving > 0.
    return when {
        total == 0 -> "No offers with a location for these filters yet."
        // With no driving and no unknown, every offer was parked, so "all" can be said outright.
        driving == 0 && unknown == 0 ->
            if (total == 1) "Your 1 offer here reached you parked."
            else "All $total of your offers here reached you parked."
        driving == 0 -> "$parked of your $total offers reached you parked$noSpeed."
        shown -> "Showing the $driving of your $total offers that came while driving 🟠 — tap here to hide them."
        else -> "$driving of your $total offers came while driving$noSpeed — tap here to show them."
    }
}

/** The same caption, led by the colour legend when the map has colours. */
fun offerSpeedBarLine(driving: Int, parked: Int, unknown: Int, shown: Boolean, hasHeat: Boolean): String =
    (if (hasHeat) "🔴 offers came fast · 🟡 offers came slow · " else "") +
        drivingOffersLine(driving, parked, unknown, shown)

/** The tip map's help text. */
fun tipMapQuickAnswer(): String =
    "Colour is the tips at the addresses you've delivered to — red for your better tips, yellow for " +
        "your lower ones. ${heatRangeSentence("addresses", "tips")} Zoom in to see each address as a dot. " +
        "Tap anywhere to see the nearest address's average tip and how many times you've delivered " +
        "there. The only filter is how far back to look; tips aren't split by time of day."

/** Appended wherever dense pins clump into one count. */
fun crowdedPinsSentence(): String =
    " Crowded pins merge into one that counts them — zoom in to split them."

/**
 * The visit count is added only for two or more; one wait reads the same as the headline alone.
 * For example 900 s over 3 waits gives "No offer came in 15 min of waiting here, over 3 waits".
 */
fun noOfferHeadline(exposureSeconds: Int, visits: Int): String =
    "No offer came in ${formatWait(exposureSeconds)} of waiting here" +
        if (visits > 1) ", over $visits waits" else ""

/** Measures the no-offer wait against this driver's own typical wait per offer. */
fun noOfferDetail(typicalOfferWaitSeconds: Double) =
    "Offers usually reach you about every ${formatWait(Math.round(typicalOfferWaitSeconds).toInt())} of " +
        "waiting, so going this long with no offer is rare — at a typical spot for you, it would " +
        "happen 1 time in 10 or less · tap here to close"

// ── Why a wait-area map can be empty ───────────────────────────────────────────────────────
/** Waits that have a location but aren't drawn on the map. */
fun unmappedInfoLine(unmapped: Int) =
    when {
        // Empty for zero or fewer so callers can join it and filter empties without a stray
        // sentence.
        unmapped <= 0 -> ""
        unmapped == 1 -> "1 wait isn't shown on this map: Tipper only saw you parked where you'd just delivered or where you started dashing, or, for an older wait, has no record of where you chose to wait. Its time still counts everywhere else in the app."
        else -> "$unmapped waits aren't shown on this map: Tipper only saw you parked where you'd just delivered or where you started dashing, or, for older waits, has no record of where you chose to wait. Their time still counts everywhere else in the app."
    }

/**
 * Passing 0 leaves a blank where the count line goes, followed by the reason; callers in this file
 * only pass positive counts.
 */
fun unmappedEmptyState(unmapped: Int) =
    "Not enough mapped waits yet.\n\n" + unmappedInfoLine(unmapped) + " " + UNMAPPED_REASON +
        "\n\nThis map fills in as you wait at spots you pick."

/** The summary-line twin of [unmappedEmptyState]. */
fun unmappedBarLine(unmapped: Int) = "No colors yet. " + unmappedInfoLine(unmapped)

/**
 * Empty when there is nothing to say, matching unmappedInfoLine so both can be filtered out of a
 * joined card.
 */
fun noStayInfoLine(noStaySamples: Int): String = when {
    noStaySamples <= 0 -> ""
    noStaySamples == 1 -> "1 wait spent on the move isn't shown as an area — its time still counts everywhere else."
    else -> "$noStaySamples waits spent on the move aren't shown as areas — their time still counts everywhere else."
}

/**
 * [window] is dropped in as written, e.g. "in the last 30 days" or "for these filters".
 */
fun noOfferPlacesEmptyState(places: Int, window: String): String =
    "No colors yet — you stayed put at ${if (places == 1) "1 place" else "$places places"} $window, but no offer " +
        "reached you while you were still parked ${if (places == 1) "there" else "at one"}. A spot is coloured once an offer arrives while you're waiting there."

/**
 * Worded for a positive count; zero still reads "0 of your waits were".
 */
fun noStayEmptyState(noStaySamples: Int) =
    "No wait areas yet — $noStaySamples of your waits ${if (noStaySamples == 1) "was" else "were"} spent on the move. " +
        "Tipper only maps spots where you stayed put, so quick stops like red lights don't count."

/** The summary-line twin of [noStayEmptyState], for the offer-speed map. */
fun noStayBarLine(noStaySamples: Int, driving: Int, parked: Int, unknown: Int, shown: Boolean): String =
    noStayEmptyState(noStaySamples) + " " + drivingOffersLine(driving, parked, unknown, shown)

/** [ofMore]: [waits] is only part of the tracked waits, the rest had no location. */
fun neverParkedEmptyState(waits: Int, ofMore: Boolean = false) =
    "No wait areas yet — Tipper never got a parked reading during " +
        (if (ofMore) "$waits of your tracked waits" else if (waits == 1) "your 1 tracked wait" else "your $waits tracked waits") +
        ": you were on the move, or your speed wasn't recorded. " +
        "${if (waits == 1) "Its" else "Their"} time still counts everywhere else in the app."

/** How to let Tipper record location, worded for the system's permission options. */
fun allowLocationSentence(sdk: Int = Build.VERSION.SDK_INT): String = when {
    // Android 10 and later offer the always option by name; earlier releases only have on or off.
    sdk >= FIRST_SDK_WITH_ALL_THE_TIME -> "Set Location for Tipper to “Allow all the time”"
    else -> "Turn Location on for Tipper"
} + " to map where you wait."

/**
 * Added only where location isn't allowed, since only then does the card open the settings page.
 */
private const val TAP_FOR_APP_INFO = "Tap here to open Tipper's page in your phone's settings."

/** Empty state when every tracked wait lacks a location. */
fun unlocatedEmptyState(unlocated: Int, locationAllowed: Boolean, sdk: Int = Build.VERSION.SDK_INT) =
    if (!locationAllowed)
        "No wait areas yet — Tipper has no location for " +
            (if (unlocated == 1) "your 1 tracked wait, so it can't place it. "
            else "your $unlocated tracked waits, so it can't place them. ") +
            "${allowLocationSentence(sdk)} ${if (unlocated != 1) "Their" else "Its"} time still " +
            "counts everywhere else in the app.\n\n$TAP_FOR_APP_INFO"
    else "No wait areas yet — " +
        (if (unlocated == 1) "your 1 tracked wait was" else "your $unlocated tracked waits were") +
        " recorded without your location, so Tipper can't place " +
        (if (unlocated == 1) "it" else "them") + ". " +
        "${if (unlocated != 1) "Their" else "Its"} time still counts everywhere else in the app."

/**
 * How many waits were recorded without a location; when location isn't allowed, also how to
 * allow it.
 */
fun unlocatedInfoLine(unlocated: Int, locationAllowed: Boolean, sdk: Int = Build.VERSION.SDK_INT): String {
    // No waits without a location means no line, so withUnlocated drops it.
    if (unlocated <= 0) return ""
    val count = if (unlocated == 1) "1 wait was recorded without your location, so it isn't on this map."
    else "$unlocated waits were recorded without your location, so they aren't on this map."
    // The how-to-allow part is added only when location is off; with it on, just the count is
    // stated.
    val cause = if (!locationAllowed) " ${allowLocationSentence(sdk)} $TAP_FOR_APP_INFO" else ""
    return "$count$cause"
}

/**
 * The wait-area map's empty state, naming the first reason that applies: places where no offer
 * came, waits that aren't mapped, waits spent on the move, nothing tracked, no location at all,
 * or no parked reading.
 */
fun waitMapEmptyState(
    areas: WaitAreas,
    window: String,
    nothingTracked: String,
    locationAllowed: Boolean,
    sdk: Int = Build.VERSION.SDK_INT
): MapCard {
    // Read once and shared by every branch, so each card's text and goesToAppInfo agree on the
    // same count.
    val unlocated = areas.unlocatedSamples
    // The card leads to the app's settings page only when some waits lack a location and
    // location isn't allowed.
    val goesToAppInfo = unlocated > 0 && !locationAllowed
    // Adds the unlocated-waits line under the headline when there is one.
    fun withUnlocated(lead: String) = MapCard(
        listOf(lead, unlocatedInfoLine(unlocated, locationAllowed, sdk))
            .filter { it.isNotEmpty() }
            .joinToString("\n\n"),
        goesToAppInfo,
    )
    // Order matters: the first branch that holds names the reason. Places with no offer win, and
    // fold in the unmapped and on-the-move lines; nothing tracked is checked before the location
    // cases so a count of zero never reaches them.
    return when {
        areas.noOfferAreas > 0 -> withUnlocated(
            listOf(
                noOfferPlacesEmptyState(areas.noOfferAreas, window),
                unmappedInfoLine(areas.unmappedSamples),
                noStayInfoLine(areas.noStaySamples)
            ).filter { it.isNotEmpty() }.joinToString("\n\n")
        )
        areas.unmappedSamples > 0 -> withUnlocated(unmappedEmptyState(areas.unmappedSamples))
        areas.noStaySamples > 0 -> withUnlocated(noStayEmptyState(areas.noStaySamples))
        areas.trackedSamples == 0 -> MapCard(nothingTracked)
        // Reached only when nothing earlier applies and trackedSamples > 0; ">=" means every
        // tracked wait lacks a location, so the card is about location alone and carries no
        // separate unlocated line.
        unlocated >= areas.trackedSamples -> MapCard(unlocatedEmptyState(unlocated, locationAllowed, sdk), goesToAppInfo)
        else -> withUnlocated(neverParkedEmptyState(areas.trackedSamples - unlocated, unlocated > 0))
    }
}

/** The where-to-wait map's empty state, over the last 30 days; null when there is something to draw. */
fun whereToWaitEmptyState(areas: WaitAreas?, board: WhereToWaitView?, drawsMarks: Boolean, locationAllowed: Boolean): MapCard? =
    if (areas == null || board == null || areas.measured.isNotEmpty() || drawsMarks) null
    else waitMapEmptyState(
        areas, "in the last 30 days",
        WHERE_TO_WAIT_NO_WAITS,
        locationAllowed
    )

/**
 * The offer-speed map's empty state when nothing at all matches the filters; suggests widening
 * any filter that isn't already at “all”. Null when there is something to draw.
 */
fun offerSpeedEmptyState(
    areas: WaitAreas?,
    waiting: List<*>?,
    driving: List<*>?,
    unknown: List<*>?,
    window: TimeWindow,
    dayPart: DayPart,
    locationAllowed: Boolean
): MapCard? {
    // Null inputs mean data isn't ready, so no empty state is shown rather than a misleading one.
    if (areas == null || waiting == null || driving == null || unknown == null) return null
    // Any area or any dot in one of the three lists is something to draw, so the card only appears
    // when all four are empty.
    if (!(areas.isEmpty && waiting.isEmpty() && driving.isEmpty() && unknown.isEmpty())) return null
    // Only filters not already at their widest are suggested; with both at ALL the sentence is
    // left off entirely.
    val suggestions = buildList {
        if (window != TimeWindow.ALL) add("“${TimeWindow.ALL.label}”")
        if (dayPart != DayPart.ALL) add("“${DayPart.ALL.label}”")
    }
    return waitMapEmptyState(
        areas, "for these filters",
        "No offers with a location for these filters yet.\n\n" +
            "Offers fill in here as you dash with location on." +
            if (suggestions.isEmpty()) "" else " Try ${suggestions.joinToString(" or ")}.",
        locationAllowed
    )
}

/** The tip map's empty state; null while loading or when there are points to draw. */
fun tipMapEmptyState(points: List<*>?, window: TimeWindow): String? =
    if (points == null || points.isNotEmpty()) null
    else if (window == TimeWindow.ALL) "No delivery addresses on the map yet.\n\nThey fill in here as you dash."
    else "No deliveries in this time range.\n\nTry “All time,” or check back as you dash."

/**
 * Inclusive: at exactly 12.5 thin places already show.
 */
fun thinPlacesVisible(zoom: Double): Boolean = zoom >= THIN_PLACES_MIN_ZOOM
