package com.quanetec.app.capture

import android.accessibilityservice.AccessibilityService
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.quanetec.app.data.DiagnosticsLog
import com.quanetec.app.data.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Measures a delivery engagement for the capture layer.
 *
 *  - Miles: GPS distance accrues only while Activity Recognition says IN_VEHICLE, so stationary
 *    waiting at a store accumulates no miles.
 *  - The delivery foreground service is held from [start] until [stop].
 * Writes an engaged_segments row on *start* (unless resuming one), extends it every minute,
 * and finalizes with miles + base/peak on [stop].
 */
class EngagedTracker(private val service: AccessibilityService) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var fused: FusedLocationProviderClient? = null
    private var persistJob: Job? = null

    /** Key of the order being tracked. Tags the segment row. Null when none was given. */
    private var currentKey: Long? = null

    /** The previous engagement's remains — the resume gate's memory. See [EngagedResume]. */
    private var previous: EngagedResume.Previous? = null

    /** True between [start] and [stop]. Doubles as the re-entry guard: a second start would
     * leave two location-update streams open.
     */
    val isTracking: Boolean
        get() = startedAt != 0L

    /** Capture-time the engagement began; 0 when not tracking. */
    private var startedAt: Long = 0L

    /** Accumulated driving distance in meters. */
    @Volatile private var meters: Double = 0.0

    /** The running `engaged_segments` row being extended every minute (0 until the start row lands). */
    @Volatile private var segmentId: Long = 0L

    /** Capture-time of the most recent [stop]; 0 when none this process. */
    val lastStoppedAt: Long
        get() = previous?.endedAt ?: 0L

    @Volatile private var driving = false       // currently IN_VEHICLE
    private var lastFix: Location? = null
    private var activityPi: PendingIntent? = null
    private var receiverRegistered = false

    private val locationCb = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            // Accuracy gate: drop degraded fixes entirely (see [fixUsable]) AND forget the
            // prior fix instead of carrying it forward — otherwise the next good fix would measure its full
            // displacement from a reading taken BEFORE the GPS died, inventing miles.
            if (!fixUsable(loc.hasAccuracy(), loc.accuracy)) {
                lastFix = null
                return
            }
            // Distance accrues only while driving, so a stationary wait never accrues. [lastFix] is
            // reset whenever not driving so a pre-stop fix is never diffed against a post-stop one.
            if (driving) {
                // The first fix after driving starts only seeds lastFix; distance is measured
                // between consecutive usable fixes while driving.
                lastFix?.let { meters += it.distanceTo(loc) }
                lastFix = loc
            } else {
                lastFix = null
            }
        }
    }

    private val activityReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult.extractResult(intent)?.mostProbableActivity?.let {
                    // Any other activity, or IN_VEHICLE below the confidence floor, sets driving
                    // to false, which stops accrual and drops the pending fix.
                    driving = it.type == DetectedActivity.IN_VEHICLE && it.confidence >= MIN_CONFIDENCE
                }
            }
        }
    }

    fun start(engagementKey: Long? = null) {
        if (isTracking) return
        if (!hasLocation()) return   // not permitted yet

        val now = System.currentTimeMillis()
        val prev = previous
        val resumed = EngagedResume.shouldResume(prev, engagementKey, now, SEGMENT_MERGE_GAP_MS)
        // On a resume the earlier start, miles and row carry over, so a split offer reads as one
        // engagement. For example, 1.5 mi saved becomes 1.5 × 1609.344 = 2414.016 m.
        startedAt = if (resumed && prev != null) prev.startedAt else now   // the engagement keeps its true first-pickup clock
        meters = if (resumed && prev != null) prev.miles * METERS_PER_MILE else 0.0   // the trip keeps its true miles
        segmentId = if (resumed && prev != null) prev.segmentId else 0L     // extend the same row across the stitch
        lastFix = null
        driving = false

        // Holds the delivery foreground service until [stop].
        if (!ForegroundOwner.acquire(service, "delivery")) {
            Log.w(TAG, "startForeground failed — not tracking this delivery")
            DiagnosticsLog.record(service, "engaged: start FAILED (foreground service refused)")
            // Undo the start mark so isTracking stays false and a later start can try again;
            // nothing else has been registered yet.
            startedAt = 0L
            return
        }
        currentKey = engagementKey

        if (resumed) {
            DiagnosticsLog.record(service, "engaged: resumed split segment (same offer, id=${segmentId})")
        } else {
            DiagnosticsLog.record(service, "engaged: started")
        }

        // Writes the start row first so it exists before the first minute elapses; a resume
        // inherits the previous segment id instead and keeps extending that row.
        persistJob?.cancel()
        val startedCapture = startedAt
        val resumedId = segmentId
        persistJob = scope.launch {
            // A fresh engagement creates its row here, off the main thread; until it lands
            // segmentId stays 0, and a stop in that window begins its own row instead.
            if (resumedId == 0L) segmentId = ServiceLocator.repository.beginEngagedSegment(startedCapture, engagementKey)
            while (isActive) {
                delay(PERSIST_INTERVAL_MS)
                // Compares against the captured start rather than checking a flag: stop zeroes
                // startedAt, and a later start writes a new value, so either change ends this loop
                // before it can overwrite the row that stop (or the next engagement) now owns.
                if (startedAt != startedCapture) break   // stop raced the wakeup — the final extend is stop's
                ServiceLocator.repository.extendEngagedSegment(segmentId, startedCapture, System.currentTimeMillis(), meters / METERS_PER_MILE, 0, 0, engagementKey)
            }
        }

        fused = LocationServices.getFusedLocationProviderClient(service)
        // High-accuracy fixes about every 4 s, skipped unless the device has moved at least 8 m,
        // so small drift while parked adds nothing.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 4_000L)
            .setMinUpdateDistanceMeters(8f).build()
        try {
            // Callbacks run on the main looper while meters is read from IO threads; the field is
            // volatile so those reads see the latest total.
            fused?.requestLocationUpdates(req, locationCb, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Log.w(TAG, "location updates denied", e)
        }

        ContextCompat.registerReceiver(
            service, activityReceiver, IntentFilter(ACTIVITY_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiverRegistered = true
        if (hasActivity()) {
            // Activity Recognition fills the result into the intent, so on S and above the
            // PendingIntent must be mutable.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Pinned to this package and paired with a non-exported receiver, so only this app's
            // broadcast reaches it.
            val pi = PendingIntent.getBroadcast(service, 0, Intent(ACTIVITY_ACTION).setPackage(service.packageName), flags)
            activityPi = pi
            try {
                ActivityRecognition.getClient(service).requestActivityUpdates(ACTIVITY_INTERVAL_MS, pi)
            } catch (e: SecurityException) {
                Log.w(TAG, "activity updates denied", e)
            }
        } else {
            // Without activity permission no broadcasts arrive, so every usable fix counts toward
            // miles.
            driving = true   // no activity recognition → fall back to miles-by-default
        }
    }

    /** Order finished — finalize with miles + the offer's base/peak readings. */
    fun stop(baseCents: Int, peakCents: Int) {
        if (!isTracking) return
        // Capture every value stop needs before zeroing startedAt, since that zero flips
        // isTracking and tells the persist loop to quit.
        val capturedStart = startedAt
        val mi = meters / METERS_PER_MILE
        startedAt = 0L
        persistJob?.cancel()
        persistJob = null
        // Each teardown step swallows its own failure so one refused call can't leave the others
        // running.
        fused?.let { try { it.removeLocationUpdates(locationCb) } catch (_: Exception) {} }
        activityPi?.let {
            try { ActivityRecognition.getClient(service).removeActivityUpdates(it) } catch (_: SecurityException) {} catch (_: Exception) {}
        }
        if (receiverRegistered) {
            try { service.unregisterReceiver(activityReceiver) } catch (_: Exception) {}
            receiverRegistered = false
        }
        // Released only after the listeners come off, so location work never runs without the
        // foreground service.
        ForegroundOwner.release(service, "delivery")

        DiagnosticsLog.record(service, String.format("engaged: stopped (%.1f mi, pay=%s)", mi, if (baseCents > 0 || peakCents > 0) "yes" else "no"))
        val rowId = segmentId
        val segmentKey = currentKey
        segmentId = 0L
        // Saved before the final write is queued so a quick restart for the same key can inherit
        // this row, its start time and its miles through the resume gate.
        previous = EngagedResume.Previous(segmentKey, rowId, capturedStart, System.currentTimeMillis(), mi, baseCents > 0 || peakCents > 0)
        scope.launch {
            // Covers a stop that ran before the start row was written: rowId is still 0, so a row
            // is created here so the finished engagement is never lost.
            val id = if (rowId != 0L) rowId else ServiceLocator.repository.beginEngagedSegment(capturedStart, segmentKey)
            ServiceLocator.repository.extendEngagedSegment(id, capturedStart, System.currentTimeMillis(), mi, baseCents, peakCents, segmentKey)
        }
    }

    /** Teardown without a finalize (service destroyed) — listeners come off so GPS can't outlive us. */
    fun onDestroy() {
        persistJob?.cancel()
        persistJob = null
        fused?.let { try { it.removeLocationUpdates(locationCb) } catch (_: Exception) {} }
        activityPi?.let {
            try { ActivityRecognition.getClient(service).removeActivityUpdates(it) } catch (_: SecurityException) {} catch (_: Exception) {}
        }
        if (receiverRegistered) {
            try { service.unregisterReceiver(activityReceiver) } catch (_: Exception) {}
            receiverRegistered = false
        }
        // Cancels any pending final write as well; unlike stop, nothing is finalized and previous
        // is left as it was.
        scope.cancel()
    }

    /**
     * Either fine or coarse permission is enough to track; coarse fixes will often fail the 60 m
     * accuracy gate.
     */
    private fun hasLocation(): Boolean =
        ContextCompat.checkSelfPermission(service, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(service, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun hasActivity(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(service, android.Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val TAG = "EngagedTracker"
        private const val ACTIVITY_ACTION = "com.quanetec.app.ACTIVITY_UPDATE"
        private const val MIN_CONFIDENCE = 40        // AR confidence floor before trusting "in a vehicle"
        private const val ACTIVITY_INTERVAL_MS = 5_000L
        private const val METERS_PER_MILE = 1609.344
        private const val PERSIST_INTERVAL_MS = 60_000L

        /** Splits closer together than this fold into ONE engaged segment ([EngagedResume]). */
        const val SEGMENT_MERGE_GAP_MS = 60_000L   // 1 min

        /** GPS fixes with horizontal accuracy worse than 60 m are dropped, not measured — a
         * dead-zone fix can be far off and diffing it against the next good fix is how
         * miles get invented. Fixes missing an accuracy estimate pass through. */
        fun fixUsable(hasAccuracy: Boolean, accuracyM: Float): Boolean =
            !hasAccuracy || !(accuracyM > 60f)
    }
}
