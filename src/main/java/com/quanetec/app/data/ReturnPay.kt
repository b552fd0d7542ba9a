package com.quanetec.app.data

import com.quanetec.app.capture.StoreName

/**
 * Return trips to the store. When an order goes back to the store, its original delivery is
 * held in Review (status [PendingCapture.STATUS_RETURN_REVIEW], reason
 * [PendingCapture.UNMATCHED_RETURN_TO_STORE]) until the return's pay sheet comes in; pay that
 * can't be put on a held delivery is parked as its own Review row with no address.
 */
object ReturnPay {
    /** A leg is held for this long after it was seen. */
    private const val LEG_MS = 90 * 60_000L

    /** How far back a delivery can be held for a return. */
    private const val HOLD_WINDOW_MS = 6 * 60 * 60_000L

    /** The note a saved return entry carries; earnings lines of such entries fill nothing. */
    const val NOTE = "Return trip to the store"

    /** What the live return leg knows when a pay sheet is read. */
    data class Hint(
        val live: Boolean,
        val store: String?,
        val offerFirstCents: Int?,
        val offerSecondCents: Int?,
        val legSeenAt: Long?,
    )

    enum class Hold { HELD, ALREADY_HELD, NOTHING_HELD }

    enum class Outcome(val ordinary: Boolean, val crumb: String, val endsLeg: Boolean) {
        NO_RETURN(true, "no return leg", false),
        OWN_SHEET(true, "tipped line", false),
        PAY_HELD(false, "return pay added to the held delivery", true),
        PAY_PARKED(false, "return pay parked", true),
    }

    data class SheetPlan(
        val outcome: Outcome,
        val updates: List<PendingCapture> = emptyList(),
        val inserts: List<PendingCapture> = emptyList(),
    )

    /** What saving a Review card writes to history. */
    data class Save(val tipCents: Int?, val baseCents: Int?, val peakCents: Int?, val note: String, val payOnly: Boolean)

    enum class Card { HELD_WITH_PAY, HELD_NO_PAY, PARKED }

    fun isReturnRow(p: PendingCapture): Boolean = p.status == PendingCapture.STATUS_RETURN_REVIEW

    /** A held original delivery (it has an address; parked pay has none). */
    fun isHeld(p: PendingCapture): Boolean =
        isReturnRow(p) && p.displayAddress != TipperRepository.ADDRESS_NOT_CAPTURED

    /** When the row was held (its tipMatchedAt), or captured. */
    fun stampOf(p: PendingCapture): Long = p.tipMatchedAt ?: p.capturedAt

    private fun fits(p: PendingCapture, store: String, street: String?): Boolean =
        TipperRepository.storeMatches(p.storeKey, StoreName.normalize(store)) &&
            (street == null || TipperRepository.streetMatches(p.displayAddress, street))

    /** The newest awaiting delivery of the store (and street) to hold, or null. */
    fun holdPlan(pending: List<PendingCapture>, store: String, street: String?, legSeenAt: Long, now: Long): PendingCapture? =
        pending.filter { it.status == PendingCapture.STATUS_AWAITING_TIP && now - it.capturedAt <= HOLD_WINDOW_MS && fits(it, store, street) }
            .maxByOrNull { it.capturedAt }
            ?.copy(
                status = PendingCapture.STATUS_RETURN_REVIEW,
                unmatchedReason = PendingCapture.UNMATCHED_RETURN_TO_STORE,
                tipMatchedAt = legSeenAt,
            )

    fun alreadyHeld(pending: List<PendingCapture>, store: String, street: String?, now: Long): Boolean =
        pending.any { isHeld(it) && now - stampOf(it) <= HOLD_WINDOW_MS && fits(it, store, street) }

    /** Held deliveries still waiting for the return's pay within the leg's time. */
    fun rearmable(pending: List<PendingCapture>, now: Long): List<PendingCapture> =
        pending.filter { isHeld(it) && it.baseCents == null && now - stampOf(it) <= LEG_MS }

    /**
     * A sheet with a tip is a delivery's own; with a live leg, an untipped sheet is the return's
     * pay: it goes onto the held delivery waiting for it, or is parked.
     */
    fun sheetPlan(
        jobs: List<PendingCapture>,
        awaiting: List<PendingCapture>,
        lastDropoffKey: String?,
        tips: List<Pair<String, Int>>,
        baseCents: Int,
        peakCents: Int,
        hint: Hint,
        now: Long,
    ): SheetPlan {
        if (!hint.live) return SheetPlan(Outcome.NO_RETURN)
        if (tips.any { it.second > 0 }) return SheetPlan(Outcome.OWN_SHEET)
        val store = hint.store ?: tips.firstOrNull()?.first ?: ""
        val held = jobs.filter { isHeld(it) && it.baseCents == null && (store.isBlank() || fits(it, store, null)) }
            .maxByOrNull { stampOf(it) }
        if (held != null) {
            return SheetPlan(Outcome.PAY_HELD, updates = listOf(held.copy(baseCents = baseCents, peakCents = peakCents)))
        }
        val parked = PendingCapture(
            capturedAt = now,
            storeKey = StoreName.normalize(store),
            storeLabel = store,
            customerName = null,
            displayAddress = TipperRepository.ADDRESS_NOT_CAPTURED,
            tipCents = tips.sumOf { it.second }.takeIf { tips.isNotEmpty() },
            baseCents = baseCents,
            peakCents = peakCents,
            status = PendingCapture.STATUS_RETURN_REVIEW,
            unmatchedReason = PendingCapture.UNMATCHED_RETURN_TO_STORE,
        )
        return SheetPlan(Outcome.PAY_PARKED, inserts = listOf(parked))
    }

    fun cardOf(p: PendingCapture): Card? = when {
        !isReturnRow(p) -> null
        !isHeld(p) -> Card.PARKED
        p.baseCents != null -> Card.HELD_WITH_PAY
        else -> Card.HELD_NO_PAY
    }

    fun parkedWithTip(p: PendingCapture): Boolean = cardOf(p) == Card.PARKED && (p.tipCents ?: 0) > 0

    /**
     * A held delivery saves the typed tip and base (plus the held return pay); with nothing typed
     * it saves the return pay only. A parked row saves what was typed over what it holds.
     */
    fun savePlan(capture: PendingCapture, tipCents: Int?, baseCents: Int?, peakCents: Int?): Save? =
        when (cardOf(capture) ?: return null) {
            Card.HELD_WITH_PAY ->
                if (tipCents == null && baseCents == null && peakCents == null) {
                    Save(null, capture.baseCents, capture.peakCents, NOTE, payOnly = true)
                } else if (tipCents == null || baseCents == null) {
                    null
                } else {
                    Save(tipCents, baseCents + (capture.baseCents ?: 0), (peakCents ?: 0) + (capture.peakCents ?: 0), NOTE, payOnly = false)
                }
            Card.HELD_NO_PAY ->
                if (tipCents == null || baseCents == null) null else Save(tipCents, baseCents, peakCents, NOTE, payOnly = false)
            Card.PARKED -> {
                val tip = tipCents ?: capture.tipCents
                val base = baseCents ?: capture.baseCents
                if (base == null) null else Save(tip, base, peakCents ?: capture.peakCents, NOTE, payOnly = tip == null)
            }
        }

    fun isReturnNote(note: String?): Boolean = note?.startsWith(NOTE) == true

    /** Return rows stay in Review until saved or dismissed. */
    fun neverPruned(p: PendingCapture): Boolean = isReturnRow(p)

    /**
     * Why an earnings line of the store fills nothing: a return of the store still in Review, or
     * an untipped line of a return already saved. Null when it may fill.
     */
    fun earningsBlock(storeKey: String, tipCents: Int, pending: List<PendingCapture>, entries: List<TipEntry>): String? = when {
        pending.any { isReturnRow(it) && TipperRepository.storeMatches(it.storeKey, storeKey) } -> "return_in_review"
        tipCents == 0 && entries.any { isReturnNote(it.note) && TipperRepository.storeMatches(it.storeName ?: "", storeKey) } -> "return_line"
        else -> null
    }
}
