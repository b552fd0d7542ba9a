package com.quanetec.app.capture

import com.quanetec.app.data.Money
import com.quanetec.app.ui.insights.OfferJudgment
import com.quanetec.app.ui.insights.PayMapping
import kotlin.math.roundToInt

/** The "≈ $X/hr" line on an offer: its pay over the deliver-by allowance, against today's rate or your bar. */
object OfferBar {
    enum class Basis { TODAY, HISTORY }
    enum class Side { ABOVE, BELOW }

    data class Look(val perHourCents: Double, val barCents: Double, val basis: Basis, val side: Side, val offers: Int, val belowBar: Int)

    fun look(
        payCents: Int?, miles: Double?, judgment: OfferJudgment, mapping: PayMapping?,
        todayPerHourCents: Double?, allowanceMinutes: Double?,
    ): Look? {
        if (payCents == null || allowanceMinutes == null) return null
        val (bar, basis) = when {
            todayPerHourCents != null -> todayPerHourCents to Basis.TODAY
            judgment.barPerHourCents > 0.0 -> judgment.barPerHourCents to Basis.HISTORY
            else -> return null
        }
        // What this pay usually turns out to be, where your history has learned it.
        val take = mapping?.realizedFor(payCents)?.takeIf { it > 0.0 } ?: payCents.toDouble()
        val perHour = take * 60.0 / allowanceMinutes
        return Look(perHour, bar, basis, if (perHour >= bar) Side.ABOVE else Side.BELOW, judgment.offers, judgment.belowBar)
    }

    fun line(look: Look): String {
        val than = if (look.basis == Basis.TODAY) "today's" else "your bar"
        return "\u2248 ${Money.formatCents(look.perHourCents.roundToInt())}/hr, " +
            "${look.side.name.lowercase()} $than ${Money.formatCents(look.barCents.roundToInt())}/hr"
    }

    fun abstentionReason(payCents: Int?, miles: Double?, judgment: OfferJudgment, mapping: PayMapping?): String = when {
        payCents == null -> "no pay"
        judgment.barPerHourCents <= 0.0 -> "no bar yet (n=${judgment.offers})"
        else -> "no deliver-by time"
    }
}
