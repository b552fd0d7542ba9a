package com.quanetec.app.ui.capture

import com.quanetec.app.data.ManualMoneyInput
import com.quanetec.app.data.Money
import com.quanetec.app.data.PendingCapture
import com.quanetec.app.data.ReturnPay

/**
 * What the pending-payouts card says about a parked return-trip payment: a held return, an unmatched one, or
 * an unmatched delivery tip.
 */
object ReturnNote {
    /** Hint shown while there is nothing the Save button can save yet. */
    const val CANNOT_SAVE_YET = "Type the tip and the base pay to save."

    /**
     * The note a parked capture's card shows, or `null` when it isn't a return-trip case at all.
     */
    fun text(capture: PendingCapture): String? = when (ReturnPay.cardOf(capture) ?: return null) {
        // Missing held amounts read as $0.00 rather than leaving a gap in the sentence.
        ReturnPay.Card.HELD_WITH_PAY ->
            "Return trip to the store. In Earnings, DoorDash shows this order as two lines under this " +
                "store: the delivery, and the return (tip $0.00). Tipper has the return's pay, " +
                "${Money.formatCents(capture.baseCents ?: 0)} base pay and " +
                "${Money.formatCents(capture.peakCents ?: 0)} peak pay, and adds it when you save. Type " +
                "the tip, base pay and any peak pay from the delivery's line."
        ReturnPay.Card.HELD_NO_PAY ->
            "Return trip to the store. Tipper has not seen the return's pay yet. If the return is " +
                "finished, open Earnings: DoorDash shows this order as two lines under this store, the " +
                "delivery and the return (tip $0.00). Type the delivery's tip. For Base pay and Peak pay, " +
                "add the two lines together."
        // Only parked captures split on the tip; both held cards ignore it.
        ReturnPay.Card.PARKED -> when {
            // With a tip attached it may be an ordinary delivery's pay; pay alone is likely the return's.
            ReturnPay.parkedWithTip(capture) ->
                "Tipper could not match this pay to a delivery while a return trip was open. It may be " +
                    "an ordinary delivery's pay. If that delivery is another card here, type this tip and " +
                    "pay on that card and dismiss this one. Otherwise save it as it is."
            else ->
                "Pay from a return trip to the store. Tipper could not tell which delivery it belongs to. " +
                    "If that delivery is another card here, or is already in History, add this pay to it " +
                    "and dismiss this card. If you already added it there, just dismiss this card. " +
                    "Otherwise save it as it is."
        }
    }

    /** The pay line for the card: the pay held or matched, or `null` when there is none to show. */
    fun payLine(capture: PendingCapture): String? {
        val card = ReturnPay.cardOf(capture) ?: return null
        // A held return with no pay says so in the note itself.
        if (card == ReturnPay.Card.HELD_NO_PAY) return null
        // With no base pay there is no pay text at all, even when peak pay is set; a missing peak
        // reads as $0.00.
        val pay = capture.run {
            baseCents?.let {
                "${Money.formatCents(it)} base + ${Money.formatCents(peakCents ?: 0)} peak"
            }
        }
        // A parked capture with a tip always gets a line, even with no pay; otherwise a line only
        // appears when there is base pay.
        return when {
            ReturnPay.parkedWithTip(capture) -> {
                // A parked capture with no tip shows $0.00 rather than dropping the tip.
                val tip = "tip ${Money.formatCents(capture.tipCents ?: 0)}"
                "Pay: ${pay?.let { "$it · " } ?: ""}$tip"
            }
            pay != null -> "Return pay: $pay"
            else -> null
        }
    }

    /**
     * The save the Save button would perform right now, or `null` when any entry is invalid or
     * [ReturnPay.savePlan] has nothing to save.
     */
    fun save(capture: PendingCapture, tipText: String, baseText: String, peakText: String): ReturnPay.Save? {
        // One bad entry in any of the three fields blocks the save, so the plan is only built from
        // fully valid text.
        if (listOf(tipText, baseText, peakText).any { ManualMoneyInput.entryError(it) != null }) {
            return null
        }
        return ReturnPay.savePlan(
            capture,
            tipCents = ManualMoneyInput.parseToCents(tipText),
            baseCents = ManualMoneyInput.parseToCents(baseText),
            peakCents = ManualMoneyInput.parseToCents(peakText),
        )
    }

    /** The Save button's label for [save]. */
    fun saveLabel(save: ReturnPay.Save?): String =
        if (save?.payOnly == true) "Save return pay only" else "Save to history"
}
