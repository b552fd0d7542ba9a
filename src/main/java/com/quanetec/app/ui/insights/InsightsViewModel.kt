/*
 * Builds the Insights screen: a view model turns repository flows into shared `StateFlow`s, and a
 * Compose screen draws one card per visible section from them. Clock ticks become
 * `InsightsAnchors`. The hourly and weekly flows re-query the repository only when their key
 * changes, and `flatMapLatest` cancels the query still running on the old window. Every exposed
 * flow uses `stateIn` with `WhileSubscribed(5_000)`, so upstream work runs only while the screen
 * collects, survives gaps under five seconds, and starts from an empty default. `readiness` is
 * built from the `dashForecast`, `areas`, `state` and `zoneBusyness` state flows, so it reuses
 * their shared upstreams.
 */
package com.quanetec.app.ui.insights

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.AppClock
import com.quanetec.app.data.DiagnosticsLog
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipperRepository
import com.quanetec.app.ui.common.reviewBadgeFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quanetec.app.data.Money
import com.quanetec.app.data.Prop22Settings
import com.quanetec.app.data.TipTotals
import kotlinx.coroutines.launch

/**
 * Shared hot flows are created when the view model is constructed, in declaration order.
 * `readiness` reads `dashForecast`, `areas`, `state` and `zoneBusyness`, so it must stay declared
 * after them or those properties would still be null when its lambda first runs.
 */
class InsightsViewModel : ViewModel() {

    /** The previously seen anchors, so [crumbRoll] can tell when a window boundary was crossed. */
    private var lastAnchors: InsightsAnchors? = null

    /**
     * Read once at construction, so this instance keeps that repository for its lifetime.
     */
    private val repo: TipperRepository = ServiceLocator.repository

    /** This VM's creation instant (epoch ms); [crumbRoll] reports its age against it. */
    private val createdAtMs = System.currentTimeMillis()

    /** Clock-derived anchors shared by every anchored flow below. */
    private val anchors: StateFlow<InsightsAnchors> = AppClock.ticks()
        .map { insightsAnchors(it) }
        .onEach(::crumbRoll)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), insightsAnchors(createdAtMs))

    /** Records a diagnostic crumb whenever the anchors cross a window boundary, with the VM's age
     *  in minutes and which boundary was crossed. */
    private fun crumbRoll(next: InsightsAnchors) {
        // `lastAnchors` is only touched from the `anchors` pipeline's `onEach`. The `stateIn`
        // initial value never passes through here, so the first collected tick only seeds it.
        val previous = lastAnchors
        // Stored before the boundary check, so each tick is compared only with the tick just
        // before it. After a subscription gap, the first new tick is compared with the last tick
        // seen before the gap.
        lastAnchors = next
        // No crumb on the first tick, because there is nothing to compare against.
        if (previous == null) return
        // A null result means no boundary changed between the two anchors, and nothing is logged.
        val cause = crossedBoundary(previous, next) ?: return
        // Integer division truncates. For example, nowMs − createdAtMs = 150,000 ms gives 150,000
        // / 60,000 = 2 minutes.
        val vmAgeMin = (next.nowMs - createdAtMs) / 60000L
        // With no app context the crumb is dropped. `lastAnchors` has already moved on, so that
        // crossing is never reported later.
        ServiceLocator.appContext?.let {
            DiagnosticsLog.record(it, "insights: window rolled (vmAgeMin=$vmAgeMin, crossed=$cause)")
        }
    }

    /** The view state, hot + subscription-shared, computed only while collected. */
    val state = combine(repo.deliveriesWithArea(), repo.offerCount()) { list, offers -> buildState(list, offers) }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
        InsightsState(),
    )

    /** Prop 22 market figures from the area-resolved deliveries, recomputed each hour. */
    internal val prop22Market: StateFlow<Prop22Market?> = byHour { a ->
        Prop22MarketFlow(repo.deliveriesWithArea(), a)
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Per-area (city) stats from the actual deliveries. */
    val areas = repo.deliveriesWithArea().map { deliveries -> rankAreasByPerMile(deliveries, cityOf = ::cityOf) }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Ranked())

    /** Zone busyness from the zone and wait samples since [InsightsAnchors.since30] plus the zone
     *  vertices, re-keyed hourly. */
    val zoneBusyness = byHour { a ->
        combine(repo.zoneSamplesSince(a.since30), repo.waitSamplesSince(a.since30), repo.zoneVertices(),
        ) { samples, delays, verts -> buildZoneBusyness(samples, delays, verts) } }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
        ZoneInsight(),
    )

    /** Weekly summary: this week's tips, deliveries and earnings against last week's. */
    internal val summary = byWeek { a ->
        val ws = a.weekStart
        // Qualifying deliveries and confirmed reimbursements for this week and last week.
        val economicsParts = combine(
            repo.deliveryQualifyingSince(ws),
            repo.deliveryQualifyingSince(a.lastWeekStart),
            repo.confirmedReimbursementCents(a.thisWeekDates.first, a.thisWeekDates.second),
            repo.confirmedReimbursementCents(a.lastWeekDates.first, a.lastWeekDates.second),
        ) { thisPay, lastPay, thisOnly, lastOnly -> buildEarnedParts(thisPay, lastPay, thisOnly, lastOnly) }
        // `combine` emits nothing until all five flows have emitted once, so `Summary()` is shown
        // until then. After that, any single flow's update rebuilds the whole summary.
        combine(repo.tipTotals(ws), repo.tipTotals(a.lastWeekStart),
            economicsParts, repo.weekPayLines(a.lastWeekDates.first),
            repo.bestTipBetween(a.lastWeekStart, ws),
        ) { totals, sinceLastWeek, earnedParts, lastWeekPayLines, best -> buildSummary(totals, sinceLastWeek, earnedParts, lastWeekPayLines, best) } }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
        Summary(),
    )

    /** Per-mile stats per week, alongside the all-time figures. */
    val perMile = run {
        // All past deliveries + dash sessions, for the all-time view.
        val allTime = combine(
            repo.deliveriesWithArea(), repo.dashSessionsSince(0),
            AllTimePerMile(),
        ).flowOn(Dispatchers.Default)
        // Only the week-scoped half restarts on a new week. `allTime` does not read the anchors,
        // so its collection stays running.
        val weeks = byWeek { a ->
            combine(repo.deliveriesWithArea(), repo.dashSessionsSince(0), WeeksPerMile(a))
        }.flowOn(Dispatchers.Default)
        // `PerMileWeeksCombiner` first runs once both `weeks` and `allTime` have emitted, then on
        // each later emission of either.
        combine(weeks, allTime, PerMileWeeksCombiner())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PerMileWeeks())

    /** Offer economics for this week and last week, from the offers captured since last week began. */
    val offerWeek = byWeek { a ->
        val ws = a.weekStart
        // A single `offersSince` query from last week's start covers both weeks, instead of two
        // separate queries.
        val lws = a.lastWeekStart
        // The week start is passed along so the collector can tell the two weeks apart.
        OfferWeekFlow(repo.offersSince(lws), ws)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
        OfferWeek(),
    )

    /** Count shown on the review badge. */
    val reviewCount = reviewBadgeFlow(repo)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** Mileage card for this week, last week and the year, re-read when the week or year changes. */
    val mileage: StateFlow<MileageCard> = anchors
        .distinctUntilChangedBy(MileageKeySelector)
        .flatMapLatest { a ->
            repo.deliveriesWithArea().map { list -> mileageCard(list, a.weekStart, a.lastWeekStart, a.startOfYear) }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MileageCard())

    /** Recorded trip extras for the current anchors. */
    val extras = InsightsExtras.flow(repo, viewModelScope, anchors)

    /** Engaged-time figures for this week and last week, with last week's pay lines. */
    val engagedWeek: StateFlow<EngagedWeek> = byWeek { a ->
        val ws = a.weekStart
        // The inputs are split into two inner `combine`s of four and five flows plus one more
        // flow. The typed `combine` overloads take at most five flows, so the outer call merges
        // three results. The last-week side also receives this week's qualifying deliveries and
        // `ws`.
        combine(
            combine(
                repo.engagedSince(ws),
                repo.deliveryQualifyingSince(ws),
                repo.confirmedReimbursementCents(a.thisWeekDates.first, a.thisWeekDates.second),
                repo.deliveryTimestampsSince(ws),
                ::buildEngagedWeek,
            ),
            combine(
                repo.engagedSince(a.lastWeekStart),
                repo.deliveryQualifyingSince(a.lastWeekStart),
                repo.deliveryQualifyingSince(ws),
                repo.confirmedReimbursementCents(a.lastWeekDates.first, a.lastWeekDates.second),
                repo.deliveryTimestampsSince(a.lastWeekStart),
            ) { segs, total, thisWeek, lwReimbursement, starts -> buildLastWeek(segs, total, thisWeek, lwReimbursement, starts, ws) },
            repo.weekPayLines(a.lastWeekDates.first),
            ::combineEngagedWeek,
        ) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), EngagedWeek())

    /** Dash forecast from the forecast window's deliveries, wait exposure and delivery times,
     *  re-keyed hourly. */
    val dashForecast = byHour { a ->
        combine(repo.forecastDeliveries(a.forecastSince), repo.forecastWaitExposure(a.forecastSince),
            repo.deliveryTimestampsSince(a.forecastSince),
        ) { events, waits, times -> buildDashForecast(events, waits, times, a) } }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
        DashForecast(),
    )

    /** Readiness to dash, from the forecast, the forecast window's deliveries, the areas, the view
     *  state and the zone busyness, re-keyed hourly. */
    val readiness = byHour { a ->
        combine(dashForecast, repo.forecastDeliveries(a.forecastSince), areas, state, zoneBusyness,
            ReadinessCombiner(a),
        ) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Readiness())

    /** Runs [block] on the latest anchors, restarting it only when the hour key changes. */
    private fun <T> byHour(block: (InsightsAnchors) -> Flow<T>): Flow<T> =
        anchors.distinctUntilChangedBy(HourKeySelector).flatMapLatest { block(it) }

    /** Runs [block] on the latest anchors, restarting it only when the week changes. */
    private fun <T> byWeek(block: (InsightsAnchors) -> Flow<T>): Flow<T> =
        anchors.distinctUntilChangedBy { it.weekStart }.flatMapLatest { block(it) }
}

/** City bucket an area label is grouped under. */
private fun cityOf(label: String): String =
    label.substringAfterLast(",").trim().ifEmpty { label.trim() }.uppercase()

/** Shown on a card whose records have not come in yet. */
const val STILL_BUILDING = "Still building — this fills in as you dash."

/**
 * The Insights screen: one card per [InsightSection] shown by default, in that order, each from its
 * view-model flow. [onOpen] takes a route (the lead's WHERE line opens where to wait); WHEN scrolls
 * to the forecast card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InsightsScreen(
    onMenu: () -> Unit,
    onOpen: (String) -> Unit = {},
    vm: InsightsViewModel = viewModel(),
) {
    // `collectAsStateWithLifecycle` stops collecting below STARTED. With `WhileSubscribed(5_000)`,
    // upstream repository work stops five seconds after that.
    val state by vm.state.collectAsStateWithLifecycle()
    val areas by vm.areas.collectAsStateWithLifecycle()
    val zone by vm.zoneBusyness.collectAsStateWithLifecycle()
    val summary by vm.summary.collectAsStateWithLifecycle()
    val perMile by vm.perMile.collectAsStateWithLifecycle()
    val offerWeek by vm.offerWeek.collectAsStateWithLifecycle()
    val reviewCount by vm.reviewCount.collectAsStateWithLifecycle()
    val mileage by vm.mileage.collectAsStateWithLifecycle()
    val extras by vm.extras.collectAsStateWithLifecycle()
    val engaged by vm.engagedWeek.collectAsStateWithLifecycle()
    val forecast by vm.dashForecast.collectAsStateWithLifecycle()
    val readiness by vm.readiness.collectAsStateWithLifecycle()
    val market by vm.prop22Market.collectAsStateWithLifecycle()
    // Visible sections keep their enum declaration order. Positions in this filtered list, not
    // enum ordinals, are the `LazyColumn` item indices.
    val sections = InsightSection.entries.filter { !it.defaultHidden }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Insights") },
                navigationIcon = { IconButton(onClick = onMenu) { Icon(Icons.Filled.Menu, "Menu") } },
                actions = { if (reviewCount > 0) Badge(Modifier.padding(end = 16.dp)) { Text("$reviewCount to review") } },
            )
        },
    ) { padding ->
        LazyColumn(
            state = list,
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by section id keeps each card's item identity stable if the section list
            // changes.
            items(sections, key = { it.id }) { section ->
                when (section) {
                    // The trailing lambda is the lead's WHEN action, and the screen's coroutine
                    // scope runs the scroll.
                    InsightSection.WHAT_PAYS -> InsightsExtras.Lead(extras, forecast, readiness, onOpen) {
                        // The target is FORECAST's index within the visible `sections`, matching
                        // the `LazyColumn` item indices.
                        scope.launch { list.animateScrollToItem(sections.indexOf(InsightSection.FORECAST)) }
                    }
                    InsightSection.FORECAST -> ForecastCard(forecast, readiness)
                    InsightSection.BEST_DAYS -> RankedCard(section.label, state.areasByDay, "day")
                    InsightSection.BEST_TIMES -> RankedCard(section.label, state.areasByPeriod, "time of day")
                    InsightSection.AREAS -> AreasCard(section.label, areas)
                    InsightSection.ECONOMICS -> SectionCard(section.label, InsightsExtras.perMileInfo(perMile, offerWeek)) {
                        if (InsightsExtras.perMileRenders(perMile, offerWeek)) InsightsExtras.PerMileCard(perMile, offerWeek)
                        else Qualifier(STILL_BUILDING)
                    }
                    InsightSection.SUMMARY -> SectionCard(section.label, emptyList()) {
                        // The placeholder appears only when both weeks have zero deliveries. If
                        // either week has any, both rows are drawn, including a week with zero.
                        if (summary.thisWeek.deliveries == 0 && summary.lastWeek.deliveries == 0) Qualifier(STILL_BUILDING)
                        else {
                            // The earned figure comes from `thisEarned.totalCents`, kept apart
                            // from the tip totals in `thisWeek`.
                            TipWeek("This week", summary.thisWeek, summary.thisEarned.totalCents)
                            TipWeek("Last week", summary.lastWeek, summary.lastEarned.totalCents)
                            // Each extra row becomes one line, for example "label: a · b".
                            weekExtraRows(summary.lastExtra).forEach { Qualifier("${it.label}: ${it.values.joinToString(" · ")}") }
                        }
                    }
                    InsightSection.PROP22 -> {
                        // Before `prop22Market` first emits, its value is null and is treated as
                        // UNKNOWN.
                        val m = market ?: Prop22Market.UNKNOWN
                        // The estimate setting is looked up with a flag telling whether the market
                        // is California. The card mode depends on both that setting and the
                        // market.
                        val mode = prop22CardMode(Prop22Settings.isEstimateOn(context, m == Prop22Market.CALIFORNIA), m)
                        if (mode != Prop22CardMode.HIDDEN) SectionCard(section.label, emptyList()) {
                            // A waiting mode, or no covered deliveries yet, shows the placeholder
                            // instead of a top-up.
                            if (mode == Prop22CardMode.WAITING_LINE || engaged.coverage.deliveries == 0) Qualifier(STILL_BUILDING)
                            else {
                                val floor = Prop22Settings.floorCents(context, engaged.seconds, engaged.miles)
                                // The top-up is the floor minus the counted pay, never negative. A
                                // floor of 12,000 against 10,500 counted gives 1,500. Against
                                // 13,000 counted it gives −1,000, which is clamped to 0.
                                val topUp = (floor - engaged.totalQualifyingCents).coerceAtLeast(0)
                                CardClaim("${prop22TopUpLabel(engaged.coverage)}: ${Money.formatCents(topUp)}")
                                // Seconds become hours with one decimal, so 5,400 s shows as "1.5
                                // h". `String.format` uses the default locale, so the decimal
                                // separator can vary.
                                Qualifier("${"%.1f".format(engaged.seconds / 3600.0)} h engaged, ${"%.1f".format(engaged.miles)} mi, ${Money.formatCents(engaged.totalQualifyingCents)} counted.")
                                // The coverage note is optional and is drawn only when one is
                                // returned for this coverage and top-up.
                                prop22CoverageNote(engaged.coverage, topUp)?.let { Qualifier(it) }
                            }
                        }
                    }
                    InsightSection.MILEAGE -> SectionCard(section.label, emptyList()) {
                        // When `shows` is true, three rows are drawn: this week, last week and
                        // this year.
                        if (!mileage.shows) Qualifier(STILL_BUILDING)
                        else listOf("This week" to mileage.thisWeek, "Last week" to mileage.lastWeek, "This year" to mileage.year)
                            .forEach { (label, v) ->
                                CardClaim("$label: ${"%.1f".format(v.stat.miles)} mi, ${Money.formatCents(v.valuation.deductionCents)} deduction")
                                // The rate summary line is skipped when it is an empty string.
                                v.valuation.rateSummary.takeIf { it.isNotEmpty() }?.let { Qualifier(it) }
                            }
                    }
                    InsightSection.PLATINUM -> SectionCard(section.label, emptyList()) {
                        // The placeholder appears only when neither week has any captured offers.
                        if (offerWeek.thisTotal == 0 && offerWeek.lastTotal == 0) Qualifier(STILL_BUILDING)
                        else {
                            CardClaim("This week: ${offerWeek.thisPlatinum} of ${offerWeek.thisTotal} offers were platinum.")
                            Qualifier("Last week: ${offerWeek.lastPlatinum} of ${offerWeek.lastTotal}.")
                            val e = offerWeek.thisEconomics
                            // Per-mile rates are compared only when this week has both platinum
                            // and non-platinum offers, so neither side of the comparison is empty.
                            if (e.platinumOffers > 0 && e.nonPlatinumOffers > 0) {
                                Qualifier("Platinum ${Money.formatCents(e.platinumPerMileCents)}/mi, others ${Money.formatCents(e.nonPlatinumPerMileCents)}/mi.")
                            }
                        }
                    }
                    // The card header scope always comes from the zone containment, even while the
                    // placeholder is shown.
                    InsightSection.ZONE -> SectionCard(section.label, listOf(zoneContainmentScope(zone.containment))) {
                        // Any zone data or at least one containment wait is enough to show the
                        // stats.
                        if (!zone.hasZone && zone.containment.waits == 0) Qualifier(STILL_BUILDING)
                        else {
                            // A missing typical bound prints as "?", so an unknown range reads
                            // "?–? min".
                            zone.stats.forEach { s ->
                                CardClaim("${s.label}: ${s.samples} readings, usually ${s.typicalLowMin ?: "?"}–${s.typicalHighMin ?: "?"} min")
                            }
                            // The containment line appears only when text is returned for it.
                            zoneContainmentText(zone.containment)?.let { Qualifier(it) }
                        }
                    }
                    InsightSection.READINESS -> SectionCard(section.label, emptyList()) {
                        (readiness.rows + InsightsExtras.readinessRows(extras)).forEach { CardClaim("${it.title}: ${it.count.ifEmpty { it.detail }}") }
                        // The need line is optional and built from both readiness and extras.
                        InsightsExtras.needLine(readiness, extras)?.let { Qualifier(it) }
                    }
                    else -> {
                        // The extras cards; before their first payload, or while silent, the card says so.
                        if (extras == null) SectionCard(section.label, emptyList()) { Qualifier(STILL_BUILDING) }
                        else InsightsExtras.Section(section, extras)
                    }
                }
            }
        }
    }
}

@Composable
private fun ForecastCard(f: DashForecast, r: Readiness) {
    // The signal decides whether the card speaks and its need phrase, even when the forecast is
    // not READY.
    val signal = forecastSignal(f, r)
    SectionCard(InsightSection.FORECAST.label, emptyList(), signal.speaking, signal.need) {
        if (f.state == ForecastState.READY) {
            CardClaim("${f.dayLabel} ${f.windowLabel}: about ${Money.formatCents(f.estHourlyCents)}/hr")
            Qualifier("Likely ${Money.formatCents(f.lowHourlyCents)}–${Money.formatCents(f.highHourlyCents)}/hr; your typical is ${Money.formatCents(f.typicalHourlyCents)}/hr.")
        } else {
            // A readiness conditional, when present, replaces the generic placeholder.
            Qualifier(r.conditional ?: STILL_BUILDING)
        }
    }
}

@Composable
private fun RankedCard(title: String, r: Ranked<WhenStat>, unit: String) {
    // The still phrase for this card depends on the ranking and the unit word, such as "day".
    SectionCard(title, emptyList(), r.speaks, rankedStillPhrase(r, unit)) {
        if (r.isEmpty) Qualifier(STILL_BUILDING)
        // Both the verdict and the note are nullable, and each is drawn only when present.
        val (verdict, note) = rankedSurface(r, unit)
        verdict?.let { CardClaim(it) }
        r.rows.forEach { s ->
            Text("${s.label}: ${Money.formatCents(s.avgCentsPerDelivery)} a delivery (${s.deliveries})")
        }
        note?.let { Qualifier(it) }
    }
}

@Composable
private fun AreasCard(title: String, r: Ranked<AreaStat>) {
    // The need phrase is preferred, and the still phrase is used only when it is null.
    SectionCard(title, emptyList(), r.speaks, areasNeedPhrase(r) ?: areasStillPhrase(r)) {
        if (r.isEmpty) Qualifier(STILL_BUILDING)
        val (verdict, note) = areasSurface(r)
        verdict?.let { CardClaim(it) }
        // An unranked area shows "still filling" in place of a per-mile figure, but its delivery
        // count is still shown.
        r.rows.forEach { a ->
            Text("${a.area}: ${if (a.ranked) "${Money.formatCents(a.perMileCents)}/mi" else "still filling"} (${a.deliveries})")
        }
        note?.let { Qualifier(it) }
    }
}

@Composable
private fun TipWeek(label: String, w: TipTotals, earnedCents: Int) {
    // `tipTotalCell` formats the week's tip total for the claim line.
    CardClaim("$label: ${tipTotalCell(w)} in tips")
    // Tip rate and cent cells receive the delivery count alongside their values, so zero-delivery
    // weeks can be formatted differently from real zeros.
    Qualifier(
        "Tipped ${tipRateCell(w.tippedCount, w.knownTippedCount, w.deliveries)} · average ${tipCentsCell(w.averageTipCents, w.deliveries)}" +
            " · best ${tipCentsCell(w.bestTipCents, w.deliveries)} · earned ${Money.formatCents(earnedCents)}",
    )
}
