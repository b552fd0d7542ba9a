package com.quanetec.app.capture

import com.quanetec.app.ui.map.DayPart
import java.util.Calendar

/** "This offer vs your history": the offer's $/mile against past offers of the same day-part. */
object OfferContext {
    const val MIN_HISTORY = 10

    fun dayPartOf(epochMs: Long): DayPart {
        val hour = Calendar.getInstance().apply { timeInMillis = epochMs }.get(Calendar.HOUR_OF_DAY)
        return DayPart.entries.first { it != DayPart.ALL && it.matches(hour) }
    }

    fun dollarsPerMile(payCents: Int?, miles: Double?): Double? =
        if (payCents == null || miles == null || miles <= 0.0) null else payCents / 100.0 / miles

    fun forOffer(payCents: Int?, miles: Double?, part: DayPart, history: List<Double>): String? {
        val perMile = dollarsPerMile(payCents, miles) ?: return null
        if (history.size < MIN_HISTORY) return null
        val beats = history.count { it < perMile } * 100 / history.size
        return "$%.2f/mi: better than %d%% of your %s offers".format(perMile, beats, part.name.lowercase())
    }

    fun abstentionReason(payCents: Int?, miles: Double?, history: List<Double>): String = when {
        payCents == null -> "no pay"
        miles == null || miles <= 0.0 -> "no miles"
        else -> "history n=${history.size} < $MIN_HISTORY"
    }
}

/** Start of the local day that holds [now]. */
fun localMidnight(now: Long): Long = Calendar.getInstance().apply {
    timeInMillis = now
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis
