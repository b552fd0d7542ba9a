/*
 * Turns an optional saved-address warning into an alert decision. decide chooses whether anything
 * is shown and records a breadcrumb naming the source and the reason. forWarning builds the title
 * and the detail lines, and tagLine formats comma-separated tags.
 */
package com.quanetec.app.capture

import com.quanetec.app.data.AddressWarning

/** The alert: plain words, facts readable at a glance, no opinions. */
object AlertMessage {

    /** The alert to show, if any, and a breadcrumb saying why. */
    data class Decision(val text: AlertText?, val crumb: String)

    /**
     * Branch order matters: a null warning is handled first, then a different door, which is shown
     * only when warnOnOffer is set, and only after that the general shouldWarn test.
     */
    fun decide(warning: AddressWarning?, differentDoor: Boolean, source: String): Decision = when {
        warning == null -> Decision(null, "warn: none ($source, no-saved-address)")
        differentDoor && !warning.warnOnOffer ->
            Decision(null, "warn: none ($source, different-door)")
        // Your own door note, about another unit here: say so plainly —
        // no tip stats for some other door.
        differentDoor -> Decision(
            forWarning(warning.copy(noTipCount = 0)).copy(title = OTHER_UNIT_TITLE),
            "warn: shown ($source, noTipHistory=false, manualFlag=true, different-door)",
        )
        /**
         * This branch is reached only when the offer is for the same door.
         */
        !warning.shouldWarn -> Decision(null, "warn: none ($source, no-tip-history, no-flag)")
        else -> Decision(
            forWarning(warning),
            "warn: shown ($source, noTipHistory=${warning.hasNoTipHistory}, manualFlag=${warning.warnOnOffer})",
        )
    }

    private const val NO_TIP_TITLE = "⚠ Previous no-tipper"
    private const val BOTH_TITLE = "⚠ Previous no-tipper · your notes"
    private const val NOTE_TITLE = "📝 You wanted a heads-up here"
    private const val OTHER_UNIT_TITLE = "📝 Your note for another unit here"

    fun forWarning(warning: AddressWarning): AlertText {
        val title = when {
            warning.hasNoTipHistory && warning.warnOnOffer -> BOTH_TITLE
            warning.hasNoTipHistory -> NO_TIP_TITLE
            else -> NOTE_TITLE
        }
        val lines = mutableListOf(warning.displayAddress)
        if (warning.hasNoTipHistory) {
            // For example, avgTipCents 250 with noTipCount 2 and orders 3 gives "No tip on 2 of 3
            // orders · avg tip $2.50".
            val avg = String.format("%.2f", warning.avgTipCents / 100.0)
            val orders = if (warning.orders == 1) "1 order" else "${warning.orders} orders"
            lines.add("No tip on ${warning.noTipCount} of $orders · avg tip $$avg")
        }
        if (warning.warnOnOffer) {
            tagLine(warning.tags)?.let { lines.add(it) }
            warning.note?.trim()?.takeIf { it.isNotEmpty() }?.let { lines.add(it) }
            // A size of one means only the address line was added, so a manual-only flag still
            // gets a line of its own.
            if (warning.isManualOnly && lines.size == 1) {
                lines.add("You flagged this address")
            }
        }
        return AlertText(title = title, detail = lines.joinToString("\n"))
    }

    /**
     * Example: " a, ,b " gives "a · b". A null string or one with only blanks gives null, so no
     * line is added.
     */
    private fun tagLine(tags: String?): String? =
        tags?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() }
            ?.joinToString(" · ")
}
