/*
 * Builds the insights tab's shared payload state and draws the pieces that read it. `flow` keys
 * the anchor stream and re-derives the windowed payload for each distinct window. `stagedExtras`
 * then joins that payload with a separately shared wait-shape fit into one StateFlow that starts
 * as null. Every reader (leadModel, readinessRows, needLine, carriesScreen, Section) casts that
 * untyped value to ExtrasPayload and falls back to a loading, empty, false or blank result while
 * it is still null. SignalTitleRow is the custom layout behind each SectionCard title, placing a
 * signal dot, the title, a need phrase and a trailing info button.
 */
package com.quanetec.app.ui.insights

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.dp
import com.quanetec.app.data.DiagnosticsLog
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipperRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

/**
 * The insights tab's extras: one `StateFlow` whose nullable state the tab's composables guard,
 * together with the `@Composable` halves of the section system and the title row that
 * carries them. The [Section] renderer switches over an [InsightSection] and reads fields out
 * of the payload object.
 */
internal object InsightsExtras {
    /**
     * Layout ids let the measure block find each child by role, since the dot, need text and
     * trailing box are emitted only conditionally and can't be found by position.
     */
    private const val SLOT_DOT = "dot"
    private const val SLOT_NEED = "need"
    private const val SLOT_TITLE = "title"
    private const val SLOT_TRAILING = "trailing"

    // Last diagnostics line written for the wait-shape fit, so unchanged fits aren't logged again.
    private var lastWaitShapeCrumb: String? = null

    /**
     * Horizontal gap between the title and an inline need line; NEED_DROP_GAP is the vertical gap
     * used when the need line wraps below the title.
     */
    internal val NEED_GAP = 10.dp
    internal val NEED_DROP_GAP = 2.dp

    /**
     * The shared flow the tab collects: the windowed payload re-derived whenever the anchor
     * window changes, with the wait-shape fit (optional) joined in on its own sharing.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun flow(
        repo: TipperRepository,
        scope: CoroutineScope,
        anchors: Flow<InsightsAnchors> = flowOf(insightsAnchors(System.currentTimeMillis())),
        withWaitShape: Boolean = true,
    ): StateFlow<Any?> {
        // Anchor emissions with the same key are dropped, so an unchanged window doesn't restart
        // the derivation; flatMapLatest cancels the running payload flow whenever a new window
        // arrives.
        val windowed = anchors
            .distinctUntilChangedBy(InsightsExtrasFlowWindowedKey)
            .flatMapLatest { a -> flow { emitWindowedPayload(repo, a) } }
        // With withWaitShape false the fit is a single null, so payloads carry no waitShape and
        // Section skips the wait-shape card. Otherwise the fit reads all samples and sessions
        // since time 0, ignoring the anchor window, and is computed on Dispatchers.Default.
        val fit: Flow<WaitShapeView?> =
            if (!withWaitShape) {
                flowOf(null)
            } else {
                combine(repo.waitSamplesSince(0L), repo.dashSessionsSince(0L)) { samples, sessions ->
                    fitWaitShape(samples, sessions)
                }.flowOn(Dispatchers.Default)
            }
        return stagedExtras(windowed, fit, scope)
    }

    /**
     * The fit gets its own StateFlow first, so it starts as null and payloads can emit before any
     * fit exists; each payload is copied with the latest shape. Both sharings use WhileSubscribed
     * with the same timeout, so upstream work stops stopTimeoutMs (5 s by default) after the last
     * collector leaves, and a quick re-subscribe keeps it alive. The outer initial null is what
     * the readers' casts guard against.
     */
    internal fun stagedExtras(
        windowed: Flow<ExtrasPayload>,
        fit: Flow<WaitShapeView?>,
        scope: CoroutineScope,
        stopTimeoutMs: Long = 5_000L,
    ): StateFlow<Any?> =
        combine(
            windowed,
            fit.stateIn(scope, SharingStarted.WhileSubscribed(stopTimeoutMs), null),
        ) { payload, shape -> payload.copy(waitShape = shape) }
            .flowOn(Dispatchers.Default)
            .stateIn(scope, SharingStarted.WhileSubscribed(stopTimeoutMs), null)

    /**
     * Builds the payload for one window from repository flows starting at since. Six sources feed
     * deadMilesPayloadStep(since, now). Waits and deliveries are each pre-combined, and the
     * dead-miles result joins offers, deliveries, engagement and waits in
     * extrasPayloadStep(since). Any upstream emission re-runs the steps downstream of it.
     */
    internal fun windowedPayload(repo: TipperRepository, now: Long, since: Long): Flow<ExtrasPayload> =
        combine(
            repo.dashMileageSince(since),
            repo.waitSamplesSince(since),
            repo.waitPositionsSince(since),
            repo.engagedSince(since),
            repo.dashSessionsSince(since),
            deadMilesPayloadStep(since, now),
        ).let { deadMilesFlow ->
            val waits = combine(repo.waitSamplesSince(since), repo.waitPositionsSince(since), waitData)
            val deliveries = combine(repo.deliveriesWithArea(), repo.mapPoints(since), deliveryData)
            combine(
                deadMilesFlow,
                repo.offersSince(since),
                deliveries,
                repo.engagedSince(since),
                waits,
                extrasPayloadStep(since),
            )
        }

    /**
     * The formatted line doubles as a dedupe key, so repeated emissions of an identical fit are
     * logged once. When ServiceLocator.appContext is null nothing is recorded, yet
     * lastWaitShapeCrumb is still set, so that same line isn't attempted again.
     */
    internal fun crumbWaitShapeFit(v: WaitShapeView) {
        val line = String.format(
            "waitshape: fit (events=%d, censored=%d, floor=%d, k=%.3f, ci=[%.3f,%.3f], look=%d, state=%s, windowedK=%.3f, legacySuspect=%d, legacyFlip=%b, minutes=%b)",
            v.events,
            v.censored,
            v.floor,
            v.kHat,
            v.kLowEntry,
            v.kHighEntry,
            v.lookIndex,
            v.state.name,
            v.windowedKHat,
            v.legacySuspectRows,
            v.legacyFlipsSign,
            v.minutesAreShowable,
        )
        if (line == lastWaitShapeCrumb) return
        lastWaitShapeCrumb = line
        ServiceLocator.appContext?.let { DiagnosticsLog.record(it, line) }
    }

    /**
     * Null or non-payload extras give the loading lead. Otherwise the payload's judgment, wait
     * advice, fit and liveness go into whatPaysLead together with the caller's forecast and
     * readiness.
     */
    internal fun leadModel(extras: Any?, forecast: DashForecast, readiness: Readiness): WhatPaysLead {
        val payload = extras as? ExtrasPayload ?: return whatPaysLoading()
        return whatPaysLead(
            payload.judgment,
            payload.whereToWait,
            forecast,
            payload.waitShape,
            payload.liveness,
            readiness,
        )
    }

    /**
     * Yields at most one row, the wait-shape readiness row, and only when the payload holds a fit.
     */
    fun readinessRows(extras: Any?): List<ReadinessRow> {
        val payload = extras as? ExtrasPayload ?: return emptyList()
        return listOfNotNull(payload.waitShape?.let { waitShapeReadinessRow(it) })
    }

    /**
     * The wait count is null both while extras are loading and when the payload has no fit; either
     * way readinessNeedLine gets only the delivery counts and day label to work from.
     */
    fun needLine(readiness: Readiness, extras: Any?): String? =
        readinessNeedLine(
            (extras as? ExtrasPayload)?.waitShape?.let { waitsNeeded(it) },
            readiness.deliveriesNeeded,
            readiness.hourDeliveriesNeeded,
            readiness.dayLabel,
        )

    @Composable
    fun SignalDot(speaking: Boolean) {
        // The 8 dp spacer is inside the dot slot, so SignalTitleRow's leadW includes it and the
        // title starts after the gap.
        BreathingDot(speaking, motionEnabled())
        Spacer(Modifier.width(8.dp))
    }

    @Composable
    fun SignalTitleRow(
        signal: Boolean?,
        need: String?,
        modifier: Modifier = Modifier,
        trailing: (@Composable () -> Unit)? = null,
        title: @Composable () -> Unit,
    ) {
        // The need line only shows while the signal is explicitly off.
        val showNeed = signal == false && need != null
        // A null signal omits the dot entirely; false shows a quiet dot and allows the need line;
        // true shows a speaking dot and hides the need line.
        Layout(
            content = {
                if (signal != null) {
                    Row(Modifier.layoutId(SLOT_DOT)) { SignalDot(signal) }
                }
                Box(Modifier.layoutId(SLOT_TITLE)) { title() }
                if (showNeed) {
                    Text(
                        need!!,
                        Modifier.layoutId(SLOT_NEED),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                if (trailing != null) {
                    Box(Modifier.layoutId(SLOT_TRAILING)) { trailing() }
                }
            },
            modifier = modifier,
        ) { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            // The dot and trailing slots are measured first, with minimum sizes dropped, so their
            // widths can be subtracted before the title and need line share what is left.
            val dotPx = measurables.firstOrNull { it.layoutId == SLOT_DOT }?.measure(loose)
            val trailPx = measurables.firstOrNull { it.layoutId == SLOT_TRAILING }?.measure(loose)
            val leadW = dotPx?.width ?: 0
            val trailW = trailPx?.width ?: 0
            // Clamped at zero, so a dot and trailing pair wider than the row gives the title a
            // zero max width instead of a negative constraint.
            val room = (constraints.maxWidth - leadW - trailW).coerceAtLeast(0)
            // Uses first rather than firstOrNull because the title slot is always emitted.
            val titlePx = measurables.first { it.layoutId == SLOT_TITLE }.measure(loose.copy(maxWidth = room))
            val needPx = measurables.firstOrNull { it.layoutId == SLOT_NEED }?.measure(loose.copy(maxWidth = room))
            val gap = NEED_GAP.roundToPx()
            val dropGap = NEED_DROP_GAP.roundToPx()
            // The need line sits beside the title when it fits, otherwise it drops below it.
            val needInline = needPx != null && titlePx.width + gap + needPx.width <= room
            // Inline takes the taller of the two; dropped stacks title, dropGap and need.
            val blockH = when {
                needPx == null -> titlePx.height
                needInline -> maxOf(titlePx.height, needPx.height)
                else -> titlePx.height + dropGap + needPx.height
            }
            // A bounded row fills maxWidth so the trailing slot pins to the right edge; an
            // unbounded row sums only what is shown.
            val width =
                if (constraints.hasBoundedWidth) {
                    constraints.maxWidth
                } else {
                    leadW + titlePx.width + (if (needInline) gap + needPx!!.width else 0) + trailW
                }
            val headH = maxOf(blockH, dotPx?.height ?: 0, trailPx?.height ?: 0)
            layout(width, headH) {
                // The dot is centred on the title height rather than the block, so it stays level
                // with the title when the need line drops below. The offset is clamped at 0 when
                // the dot is taller than the title.
                dotPx?.placeRelative(0, ((titlePx.height - dotPx.height) / 2).coerceAtLeast(0))
                titlePx.placeRelative(leadW, 0)
                if (needPx != null) {
                    if (needInline) {
                        needPx.placeRelative(
                            leadW + titlePx.width + gap,
                            ((titlePx.height - needPx.height) / 2).coerceAtLeast(0),
                        )
                    } else {
                        // A dropped need line starts at leadW, aligned with the title's left edge
                        // rather than under the dot.
                        needPx.placeRelative(leadW, titlePx.height + dropGap)
                    }
                }
                // The trailing slot is vertically centered on the combined title + need block.
                trailPx?.placeRelative(width - trailW, ((blockH - trailPx.height) / 2).coerceAtLeast(0))
            }
        }
    }

    /**
     * True when an enabled slot would show data: dead miles with a measurement or a READY
     * historical state, or an offer strategy whose judgment can speak.
     */
    fun carriesScreen(extras: Any?, slots: List<InsightSlot>): Boolean {
        val payload = extras as? ExtrasPayload ?: return false
        val overall = payload.deadMiles.overall
        val deadMiles =
            (overall.hasMeasurement || overall.historical.state == DeadMilesState.READY) &&
                slots.any { it.enabled && it.section == InsightSection.DEAD_MILES }
        val offers =
            payload.judgment.canSpeak &&
                slots.any { it.enabled && it.section == InsightSection.OFFER_STRATEGY }
        return deadMiles || offers
    }

    @Composable
    fun Section(section: InsightSection, extras: Any?) {
        // Nothing renders until a payload exists.
        val payload = extras as? ExtrasPayload ?: return
        when (section) {
            // Dead miles is skipped while its overall figure is silent, and wait shape is skipped
            // when the fit is null or absent. The other listed sections always render once a
            // payload exists; any other section renders nothing here.
            InsightSection.DEAD_MILES ->
                if (!payload.deadMiles.overall.isSilent) {
                    SectionCard("Dead miles", deadMilesInfo(payload.deadMiles)) {
                        DeadMilesSection(payload.deadMiles)
                    }
                }
            InsightSection.WHERE_TO_WAIT ->
                SectionCard(
                    "Where to wait",
                    whereToWaitInfo(payload.whereToWait),
                    whereToWaitSignal(payload.whereToWait).speaking,
                    whereToWaitSignal(payload.whereToWait).need,
                ) {
                    WhereToWaitSection(payload.whereToWait)
                }
            InsightSection.OFFER_STRATEGY ->
                SectionCard(
                    "Offer strategy",
                    offerJudgeInfo(payload.judgment),
                    offerJudgeSignal(payload.judgment).speaking,
                    offerJudgeSignal(payload.judgment).need,
                ) {
                    OfferJudgeSection(payload.judgment)
                }
            InsightSection.WAIT_SHAPE ->
                payload.waitShape?.takeIf { !it.isAbsent }?.let { view ->
                    SectionCard(
                        "Worth the wait",
                        waitShapeInfo(view),
                        waitShapeSignal(view).speaking,
                        waitShapeSignal(view).need,
                    ) {
                        WaitShapeSection(view)
                    }
                }
            InsightSection.AI_STATUS ->
                SectionCard(
                    "AI status",
                    aiLivenessInfo(payload.liveness),
                    livenessSignal(payload.liveness).speaking,
                    livenessSignal(payload.liveness).need,
                ) {
                    AiLivenessSection(payload.liveness)
                }
            else -> Unit
        }
    }

    @Composable
    fun Lead(
        extras: Any?,
        forecast: DashForecast,
        readiness: Readiness,
        onOpen: (String) -> Unit,
        onForecast: () -> Unit,
    ) {
        val lead = leadModel(extras, forecast, readiness)
        // remember keyed on onOpen keeps one InsightsExtrasLeadOpen across recompositions and
        // replaces it only when the callback changes.
        WhatPaysCard(lead, remember(onOpen) { InsightsExtrasLeadOpen(onOpen) }, onForecast)
    }

    /**
     * Shows when either per-mile period has a figure or either week had any offers.
     */
    fun perMileRenders(perMile: PerMileWeeks, offerWeek: OfferWeek): Boolean =
        perMile.thisWeek.hasFigure || perMile.allTime.hasFigure ||
            offerWeek.thisEconomics.offers > 0 || offerWeek.lastEconomics.offers > 0

    /**
     * Per-mile lines come first, then economics lines, in that order.
     */
    fun perMileInfo(perMile: PerMileWeeks, offerWeek: OfferWeek): List<String> =
        perMileRealInfo(perMile) + economicsInfo(offerWeek)

    @Composable
    fun PerMileCard(perMile: PerMileWeeks, offerWeek: OfferWeek) {
        PerMileLadderSection(perMile.thisWeek)
    }
}

/**
 * One Insights card: the title row (signal dot and "still needs" phrase), an info button that
 * opens the [info] lines, then the card's own content.
 */
@Composable
fun SectionCard(
    title: String,
    info: List<String>,
    signal: Boolean? = null,
    need: String? = null,
    content: @Composable () -> Unit,
) {
    // rememberSaveable keeps the info dialog open across configuration changes and state
    // restoration.
    var showInfo by rememberSaveable { mutableStateOf(false) }
    // Fully qualified because this top-level function has the same name; an unqualified call would
    // resolve to itself.
    com.quanetec.app.ui.common.SectionCard {
        // The info button exists only when there are info lines; with none, the trailing slot is
        // omitted and the title gets the whole width after the dot.
        InsightsExtras.SignalTitleRow(
            signal,
            need,
            Modifier.fillMaxWidth(),
            trailing = if (info.isEmpty()) null else {
                { IconButton(onClick = { showInfo = true }) { Icon(Icons.Outlined.Info, "About $title") } }
            },
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
        content()
    }
    // The dialog sits outside the card. Dismissing it or pressing OK both clear showInfo, and each
    // info string becomes its own paragraph spaced 8 dp apart.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text("OK") } },
            title = { Text(title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    info.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            },
        )
    }
}
