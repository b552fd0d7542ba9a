package com.quanetec.app.data

import android.content.Context

/**
 * Feature gating: decides whether a paid feature may be used, based on the
 * stored license state.
 */
object Entitlements {

    /**
     * Declared but not read by the shown code.
     */
    private const val PREFS_DEV = "tipper_dev"
    private const val KEY_SIMULATE_FREE = "simulateFree"

    enum class Access {
        UNLOCKED,
        /**
         * No subscription.
         */
        NEEDS_SUBSCRIPTION,

        /**
         * Has a stored key but is not currently licensed.
         */
        NEEDS_RECHECK
    }

    fun isUnlocked(context: Context, feature: PaidFeature): Boolean =
        access(context, feature) == Access.UNLOCKED

    /**
     * The feature argument is not used; every PaidFeature currently gets the same answer.
     */
    fun access(context: Context, feature: PaidFeature): Access =
        accessFor(
            licensed = License.isLicensed(context),
            hasStoredKey = License.hasStoredKey(context),
            unlockedByBuild = isUnlockedByBuild(context)
        )

    /**
     * Pure function of its flags so the decision can be tested without a Context.
     */
    internal fun accessFor(
        licensed: Boolean,
        hasStoredKey: Boolean,
        unlockedByBuild: Boolean
    ): Access = when {
        // Order matters: a build unlock wins over everything, and licensed beats a stored key, so
        // a licensed user with a key is never asked to recheck.
        unlockedByBuild -> Access.UNLOCKED          // unlocked for this build
        licensed        -> Access.UNLOCKED          // valid subscription
        // A stored key without a current license means recheck, not a fresh subscription prompt.
        hasStoredKey    -> Access.NEEDS_RECHECK     // had one, not re-validated
        else            -> Access.NEEDS_SUBSCRIPTION
    }

    /** This build never unlocks features on its own. */
    private fun isUnlockedByBuild(context: Context): Boolean = false
}
