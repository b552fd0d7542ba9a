package com.quanetec.app.ui.capture

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quanetec.app.capture.AccessibilityStatus
import com.quanetec.app.capture.LocationStatus
import com.quanetec.app.data.EngagedSegment
import com.quanetec.app.data.Money
import com.quanetec.app.data.Prop22Settings
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.ui.insights.Prop22CardMode
import com.quanetec.app.ui.insights.Prop22Market
import com.quanetec.app.ui.insights.prop22CardMode
import com.quanetec.app.ui.insights.prop22Market

/** What each setup switch still needs, in the order it has to be done, the
 *  copy the switch cards show, and the runner that sends a step's button to
 *  the right permission dialog or settings screen. */

const val BUTTON_ACTIVITY = "Allow Physical activity"
const val BUTTON_ALL_THE_TIME = "Set location to \u201cAllow all the time\u201d"
const val BUTTON_APPEAR_ON_TOP = "Allow \u201cAppear on top\u201d"
const val BUTTON_CAPTURE = "Enable in accessibility settings"
const val BUTTON_LOCATION = "Enable location"
const val BUTTON_PRECISE = "Allow precise location"
const val CARD_BODY_MAX_WORDS = 25
const val DEFAULTS_LINE_MAX_WORDS = 15
const val ESTIMATE_LINE = "California only. Insights (with a subscription) estimates your weekly Prop 22 top-up."
const val ESTIMATE_NOT_CALIFORNIA_LINE = "Hidden in Insights until you deliver mostly in California."
const val NEXT_LINE_MAX_WORDS = 12
const val OFFER_PAY_WARMUP_LINE = "The pay comparison starts once Tipper has seen enough offers."
const val PAY_PER_HOUR_LINE = "Adds \u201c\u2248 \$X/hr\u201d to offers. Times each delivery and counts your miles, using GPS."
const val POPUP_BODY = "Alerts over the Dasher app: how an offer's pay compares with your past offers, and when an address didn't tip you before."
const val ROW_LINE_MAX_WORDS = 15
const val STATE_LINE_MAX_WORDS = 10
const val TEST_ALERT_LABEL = "Test no-tipper alert"
const val TIME_MILES_READY_LINE = "All set for your next delivery."

/** A permission answer that comes back faster than this was denied without
 *  Android showing its dialog. */
const val INSTANT_DENIAL_MS = 500L

@Composable
internal fun rememberPopupClock(): PopupClock = remember { PopupClock() }

/** Saves the refused steps by name so they survive rotation. */
private val RefusedSaver = Saver<Set<SwitchStep>, ArrayList<String>>(
    save = { ArrayList(it.map(SwitchStep::name)) },
    restore = { names ->
        names.mapNotNull { name -> SwitchStep.entries.find { it.name == name } }.toSet()
    }
)

/** The action behind a step's button. A step that was already refused goes
 *  to the app's settings page instead of asking again, and so does the ask
 *  the clock reports as one Android no longer shows. */
@Composable
internal fun rememberStepRunner(clock: PopupClock = rememberPopupClock()): (SwitchStep) -> Unit {
    val context = LocalContext.current
    // Refused steps only steer the next tap toward app settings. They are saved by name, and a
    // name with no matching entry is dropped on restore.
    val refused = rememberSaveable(stateSaver = RefusedSaver) {
        mutableStateOf(emptySet<SwitchStep>())
    }

    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        // An empty result means the request was cancelled: not counted as a
        // denial.
        if (result.isEmpty()) {
            // Nothing is added to refused here, so the next tap asks again instead of opening
            // settings.
            clock.cancelled()
            return@rememberLauncherForActivityResult
        }
        // A permission missing from the result map counts as not granted.
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarseGranted = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        refused.value = when {
            // With neither location granted, both steps count as refused, so the LOCATION and
            // PRECISE buttons each go to app settings from now on.
            !granted && !coarseGranted -> refused.value + SwitchStep.LOCATION + SwitchStep.PRECISE
            !granted -> refused.value + SwitchStep.PRECISE // coarse-only: precise was the refusal.
            else -> refused.value
        }
        // The clock tells when this answer means Android stopped asking.
        if (clock.finish(!granted)) LocationStatus.openAppSettings(context)
    }
    // ACTIVITY_RECOGNITION is a runtime permission only on Android 10 and up.
    val activityLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) refused.value = refused.value + SwitchStep.ACTIVITY
        // Settings opens only when the clock says this denial came with no dialog shown. An
        // ordinary denial just records the refusal.
        if (clock.finish(!granted)) LocationStatus.openAppSettings(context)
    }
    return { step ->
        when (step) {
            SwitchStep.CAPTURE -> AccessibilityStatus.openSettings(context)
            // The package URI opens this app's own entry in the overlay permission screen.
            SwitchStep.APPEAR_ON_TOP -> context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}"),
                )
            )
            SwitchStep.LOCATION, SwitchStep.PRECISE ->
                when {
                    // Once refused, Android may not show the dialog again, so the app's settings
                    // page is the only place this can still be granted.
                    step in refused.value -> LocationStatus.openAppSettings(context)
                    // When tryStart returns false, the tap does nothing.
                    clock.tryStart() -> locationLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                }
            // Android does not grant background location from the same dialog as foreground
            // location, so this step always goes to app settings.
            SwitchStep.ALL_THE_TIME -> LocationStatus.openAppSettings(context)
            // Below Android 10 this branch does nothing, because the permission is not asked for
            // at runtime there.
            SwitchStep.ACTIVITY -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                when {
                    step in refused.value -> LocationStatus.openAppSettings(context)
                    clock.tryStart() -> activityLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                }
            }
            // OFF and READY have no button, so there is nothing to run.
            SwitchStep.OFF, SwitchStep.READY -> Unit
        }
    }
}

/** Pop-up info: the screen-reading service first, then the
 *  display-over-other-apps permission. */
internal fun alertStep(switchOn: Boolean, capture: Boolean, overlay: Boolean): SwitchStep = when {
    !switchOn -> SwitchStep.OFF
    !capture -> SwitchStep.CAPTURE
    !overlay -> SwitchStep.APPEAR_ON_TOP
    else -> SwitchStep.READY
}

internal fun alertStepOf(switchOn: Boolean, s: SetupStatus): SwitchStep =
    alertStep(switchOn, s.accessibility, s.overlay)

/** Pay per hour: the screen-reading service, then location (precise, then
 *  all the time), then physical activity. */
internal fun timeMilesStep(
    switchOn: Boolean,
    capture: Boolean,
    fine: Boolean,
    coarse: Boolean,
    background: Boolean,
    activity: Boolean,
): SwitchStep = when {
    !switchOn -> SwitchStep.OFF
    !capture -> SwitchStep.CAPTURE
    // The order matters. PRECISE is reached only once coarse location is granted, and background
    // location and activity are asked for only after precise location.
    !fine && !coarse -> SwitchStep.LOCATION
    !fine -> SwitchStep.PRECISE
    !background -> SwitchStep.ALL_THE_TIME
    !activity -> SwitchStep.ACTIVITY
    else -> SwitchStep.READY
}

/**
 * preciseLocation is passed as fine and foregroundLocation as coarse, in the parameter order of
 * timeMilesStep.
 */
internal fun timeMilesStepOf(switchOn: Boolean, s: SetupStatus): SwitchStep =
    timeMilesStep(
        switchOn,
        s.accessibility,
        s.preciseLocation,
        s.foregroundLocation,
        s.backgroundLocation,
        s.activityRecognition,
    )

/** The plain-English pointer each switch offers while it is not ready.
 *  Returns null when it is off or ready. */
internal fun nextStepLine(kind: SwitchKind, step: SwitchStep): String? = when (step) {
    SwitchStep.CAPTURE -> "Next: let Tipper read the Dasher screen in Android's accessibility settings."
    SwitchStep.APPEAR_ON_TOP -> "Next: allow \u201cAppear on top\u201d."
    SwitchStep.LOCATION -> "Next: allow Location."
    SwitchStep.PRECISE -> "Next: turn on \u201cUse precise location\u201d."
    SwitchStep.ALL_THE_TIME -> "Next: set Location to \u201cAllow all the time\u201d."
    SwitchStep.ACTIVITY -> "Next: allow Physical activity."
    SwitchStep.OFF, SwitchStep.READY -> null
}

/** The label of the card's button for the next step; null when there is
 *  nothing to do. */
internal fun stepButtonLabel(step: SwitchStep): String? = when (step) {
    SwitchStep.CAPTURE -> "Enable in accessibility settings"
    SwitchStep.APPEAR_ON_TOP -> "Allow \u201cAppear on top\u201d"
    SwitchStep.LOCATION -> "Enable location"
    SwitchStep.PRECISE -> "Allow precise location"
    SwitchStep.ALL_THE_TIME -> "Set location to \u201cAllow all the time\u201d"
    SwitchStep.ACTIVITY -> "Allow Physical activity"
    SwitchStep.OFF, SwitchStep.READY -> null
}

/**
 * 1690 cents is 16.90 dollars per hour, and 37 cents is 0.37 dollars per mile.
 */
val ESTIMATE_DEFAULTS_LINE = "California's 2026 rates are " + Money.formatCents(1690) + "/hr and " +
    Money.formatCents(37) + "/mi. Use your city's minimum wage if it's higher."

/** Shown while Pop-up info is ready but fewer than 20 offers have been
 *  seen. */
internal fun offerPayWarmupLine(step: SwitchStep, offersCaptured: Int?): String? =
    if (step == SwitchStep.READY && offersCaptured != null && offersCaptured < 20) {
        "The pay comparison starts once Tipper has seen enough offers."
    } else {
        null
    }

/**
 * 30 days of 86,400,000 ms each is 2,592,000,000 ms, which is past Int's maximum of 2,147,483,647,
 * so the arithmetic has to be done in Long.
 */
private const val THIRTY_DAYS_MS = 30L * 86_400_000L

/** Deliveries that were actually measured: a start before the end, and some
 *  miles driven. */
internal fun measuredCount(segments: List<EngagedSegment>): Int =
    segments.count { it.endedAt > it.startedAt && it.miles > 0.0 }

/** "All set for your next delivery." once at least 15 deliveries were
 *  measured, a count of them while there are fewer, and null before the
 *  count is known. */
internal fun measuredLine(measured: Int?): String? = when {
    // The line stays null until the count has loaded, rather than showing "0 measured".
    measured == null -> null
    measured >= 15 -> "All set for your next delivery."
    else -> "$measured measured in 30 days. Needs at least 15."
}

val PAY_PER_HOUR_POPUP_OFF_LINE = "Turn on Pop-up info to show this on offers."

val PAY_PER_HOUR_POPUP_UNFINISHED_LINE = "Finish Pop-up info to show this on offers."

/** The state lines under the pay-per-hour switch: a pointer to Pop-up info
 *  while that isn't ready, and the measured line once pay per hour is
 *  ready. */
internal fun payPerHourStateLines(step: SwitchStep, popupStep: SwitchStep, measured: Int?): List<String> = listOfNotNull(
    if (step != SwitchStep.OFF && popupStep != SwitchStep.READY) {
        if (popupStep == SwitchStep.OFF) {
            "Turn on Pop-up info to show this on offers."
        } else {
            "Finish Pop-up info to show this on offers."
        }
    } else {
        null
    },
    // "All set" is only said when the pop-up can show the result.
    if (step == SwitchStep.READY) {
        // This drops "All set" by matching measuredLine's exact text, so the two strings have to
        // stay identical. A count line such as "9 measured in 30 days" still shows while Pop-up
        // info is unfinished.
        measuredLine(measured)?.takeUnless { it == "All set for your next delivery." && popupStep != SwitchStep.READY }
    } else {
        null
    },
)

val ESTIMATE_OFF_TOO_LINE = "Off, so the ${Prop22Settings.ESTIMATE_SHORT} is off too."

val ESTIMATE_TURNED_ON_PAY_LINE = "Pay per hour is now on. The estimate needs it."

/** Whether the estimate switch reads as on: always off without pay per hour,
 *  otherwise the stored choice, or on only in California when there is no
 *  choice yet. Null while the market is still unknown. */
internal fun estimateShown(stored: Boolean?, payPerHourOn: Boolean, market: Prop22Market?): Boolean? = when {
    !payPerHourOn -> false
    // A stored choice overrides the market, so the market matters only before the user has chosen.
    stored != null -> stored
    // The answer stays unknown rather than off until the deliveries load.
    market == null -> null
    else -> market == Prop22Market.CALIFORNIA
}

/** Where the last 30 days of deliveries were, or null until they are
 *  loaded. */
@Composable
internal fun rememberProp22Market(): Prop22Market? {
    // The 30-day start is fixed when this first composes and does not move while the composable
    // stays on screen.
    val since = remember { System.currentTimeMillis() - THIRTY_DAYS_MS }
    val deliveries by remember { ServiceLocator.repository.deliveriesWithArea() }
        .collectAsStateWithLifecycle(initialValue = null)
    // This is recomputed only when the delivery list changes.
    return remember(deliveries) { deliveries?.prop22Market(since) }
}

/** Whether the Prop 22 card would show: never without pay per hour, null
 *  while the market is unknown. */
internal fun estimateVisible(stored: Boolean?, payPerHourOn: Boolean, market: Prop22Market?): Boolean? = when {
    !payPerHourOn -> false
    market == null -> null
    else -> prop22CardMode(
        Prop22Settings.estimateOn(stored, payPerHourOn, market == Prop22Market.CALIFORNIA),
        market,
    ) == Prop22CardMode.CARD
}

@Composable
internal fun rememberEstimateVisible(): Boolean? {
    val context = LocalContext.current
    // With Prop 22 disabled, the answer is false without loading the market.
    if (!Prop22Settings.isEnabled(context)) return false
    // Pay per hour is passed as on, so only the stored choice and the market decide.
    return estimateVisible(Prop22Settings.estimateChoice(context), true, rememberProp22Market())
}

/** Names the switches that are on but still waiting on a step; null when
 *  none are. */
internal fun restoreStepNote(popupStep: SwitchStep, payPerHourStep: SwitchStep): String? {
    // OFF is not unfinished, so a switch that is off is never named.
    fun unfinished(step: SwitchStep): Boolean = step != SwitchStep.OFF && step != SwitchStep.READY
    val names = listOfNotNull(
        if (unfinished(popupStep)) "Pop-up info" else null,
        if (unfinished(payPerHourStep)) "Pay per hour" else null,
    )
    // There are only two switches, so the list never holds more than two names.
    return when (names.size) {
        0 -> null
        1 -> "${names[0]} still needs a step. Scroll up to finish it."
        else -> "${names[0]} and ${names[1]} still need a step. Scroll up to finish them."
    }
}

/** Offers seen so far and deliveries measured in the last 30 days; each is
 *  null until loaded. */
@Composable
internal fun rememberSwitchCounts(): SwitchCounts {
    val since = remember { System.currentTimeMillis() - THIRTY_DAYS_MS }
    val offers by remember { ServiceLocator.repository.offerCount() }
        .collectAsStateWithLifecycle(initialValue = null)
    val segments by remember { ServiceLocator.repository.engagedSince(since) }
        .collectAsStateWithLifecycle(initialValue = null)
    // Only measured segments count toward the total. The count stays null until the segments
    // arrive.
    return SwitchCounts(offers, segments?.let { measuredCount(it) })
}

/** Where to go to see an offer alert while Pop-up info isn't ready. */
internal fun offerAlertPointer(step: SwitchStep): String? = when (step) {
    SwitchStep.OFF -> "Turn on Pop-up info in Settings to see it."
    SwitchStep.READY -> null
    else -> "Pop-up info isn't set up yet; finish it in Settings to see it."
}

val PROP22_COUNTS_LINE = "It also counts toward your California Prop 22 estimate."

/** True when a denial came back so fast that no dialog can have been shown. */
fun deniedWithoutAsking(elapsedMs: Long): Boolean =
    0L <= elapsedMs && elapsedMs < INSTANT_DENIAL_MS
