package com.quanetec.app.capture

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.quanetec.app.data.DiagnosticsLog
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.StoreLocation
import com.quanetec.app.ui.map.DayPart
import com.quanetec.app.ui.map.TimeWindow
import com.quanetec.app.ui.map.binToAreas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The capture service Android binds once the user turns it on. Each event from the Dasher app
 * becomes one frame (the active window's nodes, depth-first in screen order), handed to the
 * parsers, trackers and latches, whose findings go to the repository.
 */
class AccessibilityCapture : AccessibilityService() {
    val storeSightings = StoreSightingGuard()
    val returnLeg = ReturnLeg()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CaptureExceptionHandler(this))
    private val repository get() = ServiceLocator.repository
    private val dashTracker = DashTracker(this)
    private val engagedTracker = EngagedTracker(this)
    private val screenHold = ScreenHold()
    private val dashEndEdge = DashEndEdge()
    private val unassignSignal = UnassignSignal()
    private val completionOnce = CompletionOnce()
    private val autoExpand = AutoExpandLatch()
    private val warnGuard = WarnGuard()
    private val groups = OfferGroupTracker()
    private val motion = MotionEstimator()
    private val waitTrail = WaitTrail()
    private val waitNudge = WaitNudge()
    private val zoneEstimates = ZoneEstimateTrack()
    private val main = Handler(Looper.getMainLooper())

    private var phase = DashPhase.IDLE
    private var sawNonDash = false
    private var dashStartTried = false
    private var deliveryStartedAt = 0L
    private var lastFrame: List<CapturedNode> = emptyList()
    private var lastOffer: String? = null
    private var lastCapture: DeliveryCapture? = null
    private var lastEarnings: List<EarningsOffer>? = null
    private var lastWeek: WeekViewParser.Result? = null
    private var lastZone: ZoneReading? = null
    private val otherLinesSeen = HashSet<String>()
    private var pickupStore: String? = null
    private var lastDeliveryScreenAt = 0L
    private var fix: Location? = null
    private var fixAskedAt = 0L

    // The open wait spell (spellStart 0: none).
    private var spellStart = 0L
    private var lastIdleSeenAt = 0L
    private var idleReading: Pair<Double, Double>? = null
    private var pauseStart = 0L
    private val closedGaps = ArrayList<SpellClose.Gap>()
    private var sheetCarried = false
    // Held: the spell went on to a non-dashing screen at heldAt (0: not held).
    private var heldAt = 0L
    private var heldReading: Pair<Double, Double>? = null

    fun crumb(message: String) = DiagnosticsLog.record(this, message)

    override fun onServiceConnected() {
        super.onServiceConnected()
        ServiceHealth.beat(this)
        scope.launch { crumb("return: re-armed ${repository.rearmReturnHolds(RearmHold(this@AccessibilityCapture))} hold(s)") }
        main.postDelayed(watchdog, WATCHDOG_MS)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.packageName == packageName) return
        val root = rootInActiveWindow ?: return
        CaptureExtras.read(root, event)?.let { CaptureExtras.write(this, it, event.className?.toString(), event.packageName.toString()) }
        onFrame(ArrayList<CapturedNode>().also { flatten(root, it) })
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        main.removeCallbacks(watchdog)
        dashTracker.onDestroy()
        engagedTracker.onDestroy()
        ForegroundHold.clear()
        stopForeground(STOP_FOREGROUND_REMOVE)
        WaitNotifier.cancel(this)
        DeliveryNotifier.cancel(this)
        scope.cancel()
        super.onDestroy()
    }

    /** Depth-first, in screen order: a node, then its children. Nodes with neither id nor text are left out. */
    private fun flatten(node: AccessibilityNodeInfo, out: MutableList<CapturedNode>) {
        val id = node.viewIdResourceName?.substringAfter(":id/")
        val text = node.text?.toString()
        if (id != null || text != null) out += CapturedNode(id, text)
        for (i in 0 until node.childCount) node.getChild(i)?.let { flatten(it, out) }
    }

    /** One frame, as [onAccessibilityEvent] hands it on. */
    internal fun onFrame(nodes: List<CapturedNode>, now: Long = System.currentTimeMillis()) {
        ServiceHealth.beat(this)
        if (nodes == lastFrame) return
        lastFrame = nodes
        ReconFile.append(this, "@$now\n" + ReconRedact.forLog(nodes).joinToString("") { "${it.viewId}|${it.text}\n" })
        refreshFix(now)

        val loading = ZoneParser.isLoadingTransient(nodes)
        val idle = ZoneParser.isIdleScreen(nodes)
        val paused = ZoneParser.isPausedScreen(nodes)
        val delivering = ZoneParser.hasActiveDeliveryMarkers(nodes)
        val dashFrame = ZoneParser.isActiveDashScreen(nodes) || idle || paused || delivering

        // Return leg first: it sees every frame and says which ones belong to the return.
        val leg = returnLeg.onFrame(nodes, now)
        leg.ended?.let { crumb("return: leg ended ($it)") }
        if (leg.legFirstSeen) crumb("return: leg seen")
        leg.hold?.let { scope.launch { holdForReturn(it, this@AccessibilityCapture) } }
        leg.heldBack?.let { crumb("return: held back (${it.crumb})") }

        // Dash start, end and phase.
        if (dashEndEdge.entering(ZoneParser.isDashEndedScreen(nodes), loading)) {
            dashTracker.stopDetected(now)
            if (screenHold.dashEnded()) ForegroundOwner.release(this, ForegroundHold.TAG_SCREEN)
            dashStartTried = false
            storeSightings.onRunEnded()
            warnGuard.reset()
            closeSpell(SpellClose.Path.STALE_IDLE, now)
        }
        if (screenHold.onDashFrame(now, dashFrame)) ForegroundOwner.acquire(this, ForegroundHold.TAG_SCREEN)
        if (dashFrame) {
            phase = DashPhase.next(phase, delivering, paused, idle)
            if (!dashStartTried) { dashStartTried = true; dashTracker.start(now, if (sawNonDash) "observed" else "inferred", phase) }
            dashTracker.markSeen(now)
            dashTracker.setPhase(phase)
        } else sawNonDash = true

        if (unassignSignal.onFrame(nodes, loading)) {
            val ids = setOfNotNull(groups.current)
            UnassignedOffers.addAll(ids, now)
            scope.launch {
                val (leftovers, tagged) = repository.markUnassignedPending(ids, UnassignSignal.REASON_UNASSIGNED)
                crumb("unassign: marked (leftovers=$leftovers, tagged=$tagged)")
            }
        }

        val offer = if (OfferParser.isOfferScreen(nodes)) OfferParser.parse(nodes) else null
        if (offer == null) lastOffer = null
        else if (offer.fingerprint != lastOffer) { lastOffer = offer.fingerprint; onOffer(nodes, offer, now) }

        var capture: DeliveryCapture? = null
        if (leg.heldBack == null) {
            pickupStore = DeliveryParser.pickupStore(nodes) ?: pickupStore
            if (PickupPlaceParser.isPanel(nodes)) PickupPlaceParser.parse(nodes)?.let { place ->
                val key = StoreLocation.identityOf(place.storeName, place.address)
                if (key != null && storeSightings.firstSightingInRun(key.toString())) {
                    scope.launch { recordStorePlace(place, this@AccessibilityCapture) }
                }
            }
            capture = (DeliveryParser.parse(nodes, pickupStore) ?: DeliveryParser.parseInAppNav(nodes, pickupStore))
                ?.takeIf { returnLeg.holdsBack(it.addressLine1) == null }
            capture?.let { onDelivery(groups.stamp(it), now) }
        }
        if (WaitTrail.stampsDeliveryScreen(nodes, capture != null)) lastDeliveryScreenAt = now

        val completion = CompletionParser.isCompletionScreen(nodes)
        if (completion) onCompletionSheet(nodes)
        if (CompletionParser.isCollapsedCompletion(nodes)) {
            if (autoExpand.mayStart()) { expandSheet(); autoExpand.exhausted() }
        } else if (!completion) autoExpand.sheetGone()

        if (EarningsParser.isDayView(nodes)) onDayView(nodes, now)
        if (WeekViewParser.isWeekView(nodes)) onWeekView(nodes, now)

        // A long digit run makes the zone parse throw; such a frame has no reading.
        val zone = runCatching { ZoneParser.parse(nodes) }.getOrNull()
        if (zone != null && zone != lastZone) {
            val at = fix
            scope.launch { repository.recordZoneSample(zone, at?.latitude, at?.longitude) }
        }
        lastZone = zone
        zoneEstimates.observe(ZoneEstimateParser.parse(nodes))?.let { crumb("zone estimate: $it") }

        onWaitFrame(idle, paused, completion, DasherScreen.notDashing(nodes) != null, now)
    }

    private fun onOffer(nodes: List<CapturedNode>, offer: OfferParse, now: Long) {
        closeSpell(SpellClose.Path.OFFER, now)
        val riders = OfferRiders.read(nodes, now)
        if (riders.unparsedShape) crumb("offer: deliver-by line not read")
        groups.onOffer(riders.pickupStoreCount, now)
        val streets = OfferStreets.from(nodes)
        val at = fix
        val speed = at?.let {
            motion.update(now, MotionEstimator.Fix(it.time, it.latitude, it.longitude, it.provider ?: "fused", it.accuracy,
                if (it.hasSpeed()) it.speed.toDouble() else null))
        }
        val plan = OfferSurface.plan(NoTipperAlert.isEnabled(this), streets.isNotEmpty(),
            warningPending = true, contextPending = true, warnedThisOffer = false)
        scope.launch {
            repository.recordOffer(offer, at?.latitude, at?.longitude, speed, riders.deliverByAt, riders.deliverByText,
                riders.totalWillBeHigher, riders.pickupStoreCount)
            streets.forEach { repository.recordSeenOffer(it, offer.storeName, offer.payCents, offer.miles, now) }
            var warned = false
            if (plan.evaluateWarning) {
                val warnings = streets.associateWith { repository.warnStateFor(it) }
                warned = WarnSweep.run(offer.fingerprint, streets, warnGuard) { street -> warn(street, warnings[street]) }.showed
            }
            if (plan.evaluateContext && !warned) {
                OfferExtras.show(applicationContext, offer, now, ::crumb, riders.deliverByAt)
            }
        }
    }

    /** The address warning for one street of the offer; true when one was shown. */
    private fun warn(street: String, warning: com.quanetec.app.data.AddressWarning?): Boolean {
        val here = AddressUnit.keyIn(street)
        val saved = warning?.let { AddressUnit.keyIn(it.displayAddress) }
        val decision = AlertMessage.decide(warning, here != null && saved != null && here != saved, "offer")
        crumb(decision.crumb)
        val text = decision.text ?: return false
        NoTipperAlert.show(applicationContext, text.title, text.detail, NoTipperAlert.Position.TOP, 1, {}, {
            crumb("warn: not shown (a higher-priority banner is live)")
        })
        return true
    }

    private fun onDelivery(capture: DeliveryCapture, now: Long) {
        returnLeg.onDeliveryCaptured(capture.storeName, capture.addressLine1)?.let(::crumb)
        completionOnce.deliverySeen()
        closeSpell(SpellClose.Path.MISSED_OFFER, now)
        if (capture != lastCapture) {
            lastCapture = capture
            scope.launch { repository.recordCapture(capture) }
        }
        if (deliveryStartedAt == 0L) {
            deliveryStartedAt = now
            engagedTracker.start(capture.offerGroupId)
            DeliveryNotifier.show(this, now)
        }
    }

    private fun onCompletionSheet(nodes: List<CapturedNode>) {
        val tips = CompletionParser.parse(nodes)
        val pay = CompletionParser.parsePay(nodes)
        CompletionParser.unseenShape(nodes)?.let { crumb("completion: ${it.crumb}") }
        if (!completionOnce.shouldSave(tips.joinToString(",", transform = StoreTipSignature) + "|${pay.baseCents}|${pay.peakCents}")) return
        val hint = returnLeg.sheetHint()
        scope.launch {
            val result = repository.decidePaySheet(tips, pay, hint)
            if (result.endsLeg) returnLeg.onSheetDecided()
            val saved = result.saved
            if (saved.rows > 0) SaveNotifier.tipSaved(this@AccessibilityCapture, saved.rows, saved.tipLines, saved.tipCents)
        }
        if (deliveryStartedAt != 0L) {
            deliveryStartedAt = 0L
            engagedTracker.stop(pay.baseCents, pay.peakCents)
            DeliveryNotifier.cancel(this)
        }
    }

    /** Opens a collapsed completion sheet: a click on its "This offer" row, or the nearest clickable parent. */
    private fun expandSheet() {
        var node = rootInActiveWindow?.findAccessibilityNodeInfosByText("This offer")?.firstOrNull()
        while (node != null && !node.isClickable) node = node.parent
        crumb("completion: auto-expand ${if (node?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true) "clicked" else "found nothing to click"}")
    }

    private fun onDayView(nodes: List<CapturedNode>, now: Long) {
        val offers = EarningsParser.parse(nodes)
        if (offers.isNotEmpty() && offers != lastEarnings) {
            lastEarnings = offers
            scope.launch { matchEarningsTips(offers) }
        }
        for (line in EarningsParser.parseOtherLines(nodes)) {
            if (!otherLinesSeen.add(OfferSignature(line))) continue
            if (line.label != EarningsParser.REIMBURSEMENT_LABEL) { crumb(ScreenCrumbs.otherLineIgnored(line.label)); continue }
            val iso = EarningsDate.resolveIso(line.dateText, now)
            if (iso == null) crumb(ScreenCrumbs.reimbursementDateUnresolved(line.dateText))
            else scope.launch { recordReimbursement(iso, line, now) }
        }
    }

    private fun onWeekView(nodes: List<CapturedNode>, now: Long) {
        val week = WeekViewParser.parse(nodes, now)
        if (week == lastWeek) return
        lastWeek = week
        when (week) {
            is WeekViewParser.Result.Declined -> crumb("week: not read (${week.why})")
            is WeekViewParser.Result.Read -> scope.launch {
                week.lines.forEach { repository.recordWeekPayLine(week.weekStartIso, it.label, it.cents, it.order, it.kind, now) }
                week.rows.forEach { repository.recordWeekSummaryRow(week.weekStartIso, it.name, it.valueText, now) }
            }
        }
    }

    /**
     * Wait spells: an idle screen opens one; pauses inside it become gaps; a non-dashing screen holds it;
     * offers and the watchdog close it. While open, the move-on nudge is weighed against the areas' waits.
     */
    private fun onWaitFrame(idle: Boolean, paused: Boolean, completion: Boolean, notDashing: Boolean, now: Long) {
        if (spellStart == 0L) {
            if (idle) openSpell(now)
            return
        }
        if (paused && pauseStart == 0L) pauseStart = now
        if (!paused && pauseStart != 0L) { closedGaps += SpellClose.Gap(pauseStart, now, "paused"); pauseStart = 0L }
        if (idle) { lastIdleSeenAt = now; idleReading = fix?.let { it.latitude to it.longitude } }
        if (!notDashing) heldAt = 0L
        else if (heldAt == 0L) { heldAt = now; heldReading = fix?.let { it.latitude to it.longitude } }
        waitTrail.offer(now, paused, fix?.let { WaitTrail.Fix(it.latitude, it.longitude, if (it.hasSpeed()) it.speed else null, it.accuracy) })
        if (completion) {
            sheetCarried = PostDeliverySheet.carries(true, spellStart, waitTrail.isInherited, sheetCarried, now)
            if (!sheetCarried) closeSpell(SpellClose.Path.MISSED_OFFER, now)
        }
        if (spellStart == 0L) return
        if (waitNudge.needsLookup()) scope.launch {
            val since = TimeWindow.MONTH.sinceMillis()
            waitNudge.onLookup(binToAreas(repository.waitSamplesSince(since).first(), repository.waitPositionsSince(since).first(), DayPart.ALL).measured)
        }
        val at = fix ?: return
        waitNudge.adviceFor(WaitNudge.Reading(at.latitude, at.longitude, if (at.hasSpeed()) at.speed.toDouble() else null, !waitTrail.isInherited)) {
            WaitNudge.secondsHere(waitTrail.snapshot(), SpellClose.inside(closedGaps, pauseStart, now).map { it.startAt to (it.endAt ?: now) },
                now, at.latitude, at.longitude)
        }?.let { WaitNotifier.showMoveOn(this, WaitNudge.line(it)) }
    }

    private fun openSpell(now: Long) {
        spellStart = now
        lastIdleSeenAt = now
        idleReading = fix?.let { it.latitude to it.longitude }
        waitTrail.startSpell(WaitTrail.inheritedSource(engagedTracker.isTracking, engagedTracker.lastStoppedAt, now,
            dashStartPending = phase == DashPhase.IDLE && !sawNonDash, lastDeliveryScreenAt = lastDeliveryScreenAt))
        zoneEstimates.begin()
        waitNudge.begin()
        WaitNotifier.show(this, now)
    }

    /** A held spell given up on (watchdog, stale idle) is released where it was held. */
    private fun closeSpell(givenPath: SpellClose.Path, now: Long) {
        val start = spellStart
        if (start == 0L) return
        val path = if (heldAt != 0L && SpellClose.gaveUp(givenPath)) SpellClose.Path.HELD_RELEASE else givenPath
        val endAt = SpellClose.endAt(path, now, lastIdleSeenAt, start, heldAt)
        val loc = SpellClose.location(path, fix?.let { it.latitude to it.longitude }, idleReading, heldReading)
        val inside = SpellClose.inside(closedGaps, pauseStart, endAt)
        val waitMs = endAt - start - SpellClose.uncountedMs(inside)
        val fields = zoneEstimates.summary()?.toFields()
        val trail = waitTrail.drain()
        crumb("wait: closed (${path.name.lowercase()}, ${waitMs / 1000}s, gaps=${inside.size}," +
            sourceGrouping(trail).eachCount().entries.joinToString("", transform = EntryLabel) + ")")
        scope.launch {
            persistWaitSpell(waitMs, loc?.first, loc?.second, SpellClose.gaveUp(path), fields, endAt, start,
                SpellClose.rows(inside, endAt, if (path == SpellClose.Path.HELD_RELEASE) now else 0L), trail)
        }
        WaitNotifier.cancel(this)
        zoneEstimates.clear()
        waitNudge.clear()
        waitTrail.clear()
        spellStart = 0L; lastIdleSeenAt = 0L; idleReading = null; pauseStart = 0L; sheetCarried = false
        heldAt = 0L; heldReading = null
        closedGaps.clear()
    }

    /** Play services' last fix, asked for at most every [FIX_EVERY_MS] and only with the location grant. */
    private fun refreshFix(now: Long) {
        if (now - fixAskedAt < FIX_EVERY_MS) return
        fixAskedAt = now
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnSuccessListener { if (it != null) fix = it }
    }

    /** Runs every minute, frames or not: lets the screen hold lapse, stops a dash left unseen, closes a stale spell. */
    private val watchdog: Runnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            if (screenHold.expired(now, dashTracker.isTracking)) ForegroundOwner.release(this@AccessibilityCapture, ForegroundHold.TAG_SCREEN)
            if (dashTracker.isTracking && now - dashTracker.lastSeenAt > ScreenHold.DASH_MS) dashTracker.stopByWatchdog(now)
            if (spellStart != 0L && now - screenHold.lastSeenAt > ScreenHold.DASH_MS) closeSpell(SpellClose.Path.WATCHDOG, now)
            else if (spellStart != 0L && now - lastIdleSeenAt > ScreenHold.DASH_MS) closeSpell(SpellClose.Path.STALE_IDLE, now)
            main.postDelayed(this, WATCHDOG_MS)
        }
    }

    private companion object {
        const val WATCHDOG_MS = 60_000L
        const val FIX_EVERY_MS = 20_000L
    }
}

/**
 * Label, date text and amount joined by "|" form the key for one offer line.
 */
private val OfferSignature = { o: EarningsOtherLine -> "${o.label}|${o.dateText}|${o.amountCents}" }

/**
 * Builds a "store=cents" key, so two tips match only on identical name and amount.
 */
private val StoreTipSignature = { it: StoreTip -> "${it.storeName}=${it.tipCents}" }

/**
 * Renders one entry with a leading space, so joined entries read " a=2 b=1".
 */
private val EntryLabel = { e: Map.Entry<String, Int> -> " ${e.key}=${e.value}" }

/** Groups trail crumbs by where their position came from. */
private fun sourceGrouping(trail: Iterable<WaitTrail.Crumb>) =
    trail.groupingBy { it.positionSource }
