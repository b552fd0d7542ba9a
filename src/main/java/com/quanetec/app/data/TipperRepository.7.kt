package com.quanetec.app.data

import android.content.Context
import com.quanetec.app.capture.OfferPay
import com.quanetec.app.capture.StoreTip
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TipperRepository(context: Context) {
    private val dao = TipperDatabase.get(context).dao()

    /**
     * Volatile so a value written on another thread is visible when read here.
     */
    @Volatile
    private var lastDropoffSeen: Pair<String, Long>? = null

    /**
     * Serializes whole calls, so a concurrent sheet plans against rows only after the previous
     * call's updates and inserts are written.
     */
    private val returnLock = Mutex()

    /** Under the return lock, plans the pay sheet against pending and awaiting doordash
     * captures. An ordinary outcome matches the tips to stores; any other outcome writes
     * the plan's updates and parked inserts and reports whether it ends the leg. */
    suspend fun decidePaySheet(tips: List<StoreTip>, pay: OfferPay, hint: ReturnPay.Hint): SheetResult = returnLock.withLock {
        // A single timestamp serves both the awaiting window and the plan, keeping them
        // consistent.
        val now = System.currentTimeMillis()
        val jobs = dao.pendingFor("doordash")
        // Captures still awaiting return within the last six hours.
        val awaiting = dao.findAllAwaiting(now - 21_600_000L, "doordash")
        // Only the store name of the last dropoff is passed; its timestamp is not used here.
        val plan = ReturnPay.sheetPlan(jobs, awaiting, lastDropoffSeen?.first,
            tips.map { it.storeName to it.tipCents }, pay.baseCents, pay.peakCents, hint, now)
        if (plan.outcome.ordinary) {
            if (plan.outcome == ReturnPay.Outcome.OWN_SHEET) crumb("return: pay sheet is a later order's own (${plan.outcome.crumb})")
            // An ordinary outcome writes none of the plan's updates or inserts.
            return@withLock SheetResult(matchStoreTips(tips, pay), endsLeg = false)
        }
        // Updates are written first, then the parked inserts.
        plan.updates.forEach { dao.updatePending(it) }
        plan.inserts.forEach { dao.insertPending(it) }
        crumb("return: pay sheet ${plan.outcome.crumb} (tip lines=${tips.size}, nonzero=${tips.count { it.tipCents > 0 }}, base=${if (pay.baseCents > 0) "yes" else "no"}, parked=${plan.inserts.size}, updated=${plan.updates.size}, hint=${if (hint.live) "live" else "none"}, offer=${if (hint.offerFirstCents != null) "yes" else "no"})")
        // Other outcomes never match tips to stores and report no saved tips.
        SheetResult(SavedTips.NONE, endsLeg = plan.outcome.endsLeg)
    }

}
