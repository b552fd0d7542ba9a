package com.quanetec.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings for the Prop 22 pay floor: the pay-per-hour switch, the estimate
 * switch, the minimum wage and the per-mile rate.
 */
object Prop22Settings {

    /** Default minimum wage, in cents per hour. */
    const val DEFAULT_WAGE_CENTS = 1690

    /** Multiplier applied to the minimum wage for engaged time. */
    private const val WAGE_MULTIPLIER = 1.2

    /**
     * Section heading shown for the pay-per-hour switch.
     */
    const val TITLE = "Pay per hour"

    /** The switch behind the whole pay-per-hour section. */
    const val KEY_ENABLED = "enabled"

    /**
     * The driver's choice for showing the estimate. While unset, the estimate
     * follows whether the driver delivers in California.
     */
    const val KEY_ESTIMATE = "estimateEnabled"

    /** The label the estimate is shown with. */
    const val ESTIMATE_TITLE = "California Prop 22 estimate"

    /** The same label without the leading "California ". */
    val ESTIMATE_SHORT = ESTIMATE_TITLE.removePrefix("California ")

    /** Minimum wage, in cents per hour. */
    private const val KEY_WAGE = "minWageCents"

    /** Default per-mile rate, in cents. */
    const val DEFAULT_RATE_CENTS = 37

    /**
     * Renaming this file name drops every stored setting back to its default.
     */
    private const val PREFS = "tipper_prop22"

    /**
     * Every read and write goes through this one private file, so keys only need to be unique
     * within it.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Off until the driver turns it on.
     */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    /**
     * apply() writes asynchronously; a read right after on the same prefs object already sees the
     * new value.
     */
    fun setEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_ENABLED, on).apply()

    /** What the driver chose, or null if no choice is stored. */
    fun estimateChoice(context: Context): Boolean? =
        prefs(context).takeIf { it.contains(KEY_ESTIMATE) }?.getBoolean(KEY_ESTIMATE, false)

    /**
     * Once written, this choice outranks the California default until the key is removed.
     */
    fun setEstimateEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_ESTIMATE, on).apply()

    /**
     * Never on while pay per hour is off. Otherwise a stored choice wins, and
     * without one the estimate is on only in California.
     */
    internal fun estimateOn(stored: Boolean?, payPerHourOn: Boolean, inCalifornia: Boolean): Boolean =
        payPerHourOn && (stored ?: inCalifornia)

    /**
     * A choice stored while pay per hour was off still applies once pay per hour is turned back
     * on.
     */
    fun isEstimateOn(context: Context, inCalifornia: Boolean): Boolean =
        estimateOn(estimateChoice(context), isEnabled(context), inCalifornia)

    /** True when the restored keys bring back the pay-per-hour switch but no estimate choice. */
    internal fun restoreClearsEstimateChoice(restoredKeys: Set<String>): Boolean =
        KEY_ENABLED in restoredKeys && KEY_ESTIMATE !in restoredKeys

    /** Describes the estimate setting after a restore, or null when there is nothing to say. */
    internal fun restoredEstimateBit(
        fileChoice: Boolean?,
        payPerHourOn: Boolean,
        clearedAChoice: Boolean
    ): String? = when {
        // A stored choice reads "on" only while pay per hour is also on, matching estimateOn.
        fileChoice != null -> "$ESTIMATE_TITLE ${if (fileChoice && payPerHourOn) "on" else "off"}"
        // With no stored choice, the estimate falls back to the California check, which is unknown
        // here, so the text hedges.
        clearedAChoice -> if (payPerHourOn)
            "$ESTIMATE_TITLE on only if you deliver in California"
        else
            "$ESTIMATE_TITLE off"
        else -> null
    }

    /**
     * Stored in cents per hour; 1690 means $16.90 an hour.
     */
    fun minWageCents(context: Context): Int =
        prefs(context).getInt(KEY_WAGE, DEFAULT_WAGE_CENTS)

    /**
     * No range check; callers pass whole cents.
     */
    fun setMinWageCents(context: Context, cents: Int) =
        prefs(context).edit().putInt(KEY_WAGE, cents).apply()

    /** Per-mile rate, in cents. */
    private const val KEY_RATE = "perMileCents"

    /**
     * Stored in cents per mile; 37 means $0.37 a mile.
     */
    fun perMileCents(context: Context): Int =
        prefs(context).getInt(KEY_RATE, DEFAULT_RATE_CENTS)

    /**
     * No range check; callers pass whole cents.
     */
    fun setPerMileCents(context: Context, cents: Int) =
        prefs(context).edit().putInt(KEY_RATE, cents).apply()

    /**
     * The pay floor implied by engaged time and miles, in cents.
     */
    fun floorCents(context: Context, engagedSeconds: Long, engagedMiles: Double): Int =
        Math.round(minWageCents(context) * WAGE_MULTIPLIER * (engagedSeconds / 3600.0) +
                perMileCents(context).toDouble() * engagedMiles).toInt()
}
