/*
 * OfferExtras builds up to two lines for an offer popup and shows them together in one top alert.
 * The context line compares the offer's dollars per mile with past offers captured in the same day
 * part. The bar line prices the offer using a 30-day offer judgment, the settled and pending
 * totals since yesterday, and today's hourly rate. The judgment and its pay mapping live in
 * object-level fields shared across calls, and judgment() refreshes them at most once an hour.
 */
package com.quanetec.app.capture

import android.content.Context
import com.quanetec.app.data.OfferCapture
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.ui.insights.OfferJudgment
import com.quanetec.app.ui.insights.PayMapping
import com.quanetec.app.ui.insights.allowanceMinutesOf
import com.quanetec.app.ui.insights.judgeOffers
import kotlinx.coroutines.flow.first

/**
 * Gathers the history-backed extras shown alongside an offer popup: the
 * day-part context line and the bar line. Both read the same offers and
 * earnings data the Insights tabs do.
 */
object OfferExtras {

    /**
     * One hour in milliseconds (60 × 60,000). A cached judgment younger than this is reused.
     */
    private const val BAR_MAX_AGE_MS = 3_600_000L

    /**
     * Set together with the two cache fields below. Only cachedJudgment being non-null marks the
     * cache as filled.
     */
    private var cachedAt = 0L
    private var cachedJudgment: OfferJudgment? = null
    private var cachedMapping: PayMapping? = null

    /**
     * Computes the extras and shows them in one top-positioned alert. Each
     * abstention, and whether the alert was shown or ceded to a higher-priority
     * banner, is reported through [crumb].
     */
    suspend fun show(
        appContext: Context,
        offer: OfferParse,
        now: Long,
        crumb: (String) -> Unit,
        deliverByAt: Long? = null,
    ) {
        // History keeps only offers from the same day part as now, and drops any whose dollars per
        // mile come back null.
        val part = OfferContext.dayPartOf(now)
        val history = ServiceLocator.repository.offerEconomics().first()
            .filter { OfferContext.dayPartOf(it.capturedAt) == part }
            .mapNotNull { OfferContext.dollarsPerMile(it.payCents, it.miles) }
        val contextLine = OfferContext.forOffer(offer.payCents, offer.miles, part, history)
        if (contextLine == null) {
            // Uses the same pay, miles and history as forOffer, so the crumb explains that call's
            // null.
            val reason = OfferContext.abstentionReason(offer.payCents, offer.miles, history)
            crumb("context: abstained ($reason, part=${part.name.lowercase()})")
        }

        // May reuse a judgment computed up to an hour ago.
        val (judgment, mapping) = judgment(now)
        // Starts 24 hours before local midnight, so the window covers yesterday plus today so far.
        // Offers without pay are dropped.
        val offers = ServiceLocator.repository.offersSince(
            localMidnight(now) - 24 * 60 * 60_000L).first()
            .mapNotNull { it.payCents?.let { pay -> ShownOffer(it.capturedAt, pay) } }
        val deliveries = ServiceLocator.repository.deliveriesWithArea().first()
        // Settled totals (tip + base + peak) per offer group.
        val groupTotals = deliveries
            .filter { it.offerGroupId != null }
            .groupBy { it.offerGroupId!! }
            .mapValues { (_, group) ->
                group.sumOf { (it.tipAmountCents ?: 0) + (it.baseCents ?: 0) + (it.peakCents ?: 0) }
            }
        val pending = pendingKnown(
            ServiceLocator.repository.pendingCaptures().first(),
            offers, groupTotals, UnassignedOffers.snapshot())
        // Engaged segments and wait samples are read from this same midnight, so todayRate sees
        // only today.
        val dayStart = localMidnight(now)
        val engaged = ServiceLocator.repository.engagedSince(localMidnight(now)).first()
        val waitSamples = ServiceLocator.repository.waitSamplesSince(localMidnight(now)).first()
        val today = todayRate(now, dayStart, deliveries, engaged, waitSamples, pending)

        // Within show, this capture is only passed to allowanceMinutesOf.
        val capture = OfferCapture(
            capturedAt = now,
            assignmentId = "",
            platinum = offer.platinum,
            payCents = offer.payCents,
            miles = offer.miles,
            storeName = offer.storeName,
            deliverByAt = deliverByAt)
        // A null look means the bar abstains, and the reason is recomputed from the same inputs.
        val look = OfferBar.look(offer.payCents, offer.miles,
            judgment, mapping, today.perHourCents, allowanceMinutesOf(capture))
        val barLine = look?.let { OfferBar.line(it) }
        if (look != null) crumb("bar: priced (basis=${look.basis.name.lowercase()})")
        else crumb("bar: abstained (${OfferBar.abstentionReason(
            offer.payCents, offer.miles, judgment, mapping)})")

        // The context line comes first. When both lines are null the text is empty and no alert is
        // posted.
        val text = listOfNotNull(contextLine, barLine).joinToString("\n")
        if (text.isEmpty()) return
        NoTipperAlert.show(
            context = appContext,
            title = "📊 This offer vs your history",
            text = text,
            position = NoTipperAlert.Position.TOP,
            urgencyOrdinal = 0,
            onPosted = {
                if (contextLine != null) {
                    // The "shown" crumbs fire only once the alert is actually posted.
                    crumb("context: shown (part=${part.name.lowercase()}, n=${history.size})")
                }
                if (look != null) crumb("bar: shown (side=${look.side.name.lowercase()}, " +
                    "n=${look.offers}, below=${look.belowBar}, today=${today.gate})")
            },
            onSuppressed = {
                crumb("context: not shown (a higher-priority banner is live)")
            })
    }

    /** The judgment over the last 30 days, cached for [BAR_MAX_AGE_MS]. */
    private suspend fun judgment(now: Long): Pair<OfferJudgment, PayMapping?> {
        // On a cache hit the cached mapping is returned as is, even when it is null.
        cachedJudgment?.let { if (now - cachedAt < BAR_MAX_AGE_MS) return it to cachedMapping }
        val repository = ServiceLocator.repository
        // 30 days is 2,592,000,000 ms.
        val since = now - 30L * 86_400_000L
        val offers = repository.offersSince(since).first()
        val deliveries = repository.deliveriesWithArea().first()
        val engaged = repository.engagedSince(since).first()
        val waitSamples = repository.waitSamplesSince(since).first()
        val judgment = judgeOffers(
            offers = offers,
            deliveries = deliveries,
            segments = engaged,
            waits = waitSamples)
        val mapping = judgment.payMapping
        // All three cache fields are written after computing, with cachedAt set to the caller's
        // now.
        cachedJudgment = judgment
        cachedMapping = mapping
        cachedAt = now
        return judgment to mapping
    }
}
