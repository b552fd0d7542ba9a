package com.quanetec.app.capture

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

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
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Dash-duration accounting: a session opened by [start] and closed by
 * [stopDetected] or [stopByWatchdog], with foreground location pings for
 * distance.
 *
 * A Dash session is an
 * upper bound, not a proven span — a Dasher may stand the feed open away from
 * the phone — so a watchdog close keeps only the distance vouched at the last
 * [markSeen], and an end without a stored start is recorded as an inferred
 * session.
 *
 * Miles are attributed to the current [DashPhase]. Pings are treated
 * conservatively: a fix with a big accuracy radius is skipped, and a
 * displacement implying impossible speed is dropped outright.
 */
class DashTracker(private val service: AccessibilityService) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var startedAt: Long = 0
    @Volatile
    private var seenAt: Long = 0

    @Volatile
    private var idleMeters: Double = 0.0

    @Volatile
    private var deliveryMeters: Double = 0.0

    @Volatile
    private var pausedMeters: Double = 0.0

    /**
     * Row id of the open session, extended in place while it runs; 0 until the
     * row has been created.
     */
    @Volatile
    private var sessionId: Long = 0
    private var persistJob: Job? = null

    /** Distance as of the last [markSeen], used when the watchdog closes the
     *  session so the unvouched over-run is discarded. */
    @Volatile
    private var vouchedIdle: Double = 0.0
    @Volatile
    private var vouchedDelivery: Double = 0.0
    @Volatile
    private var vouchedPaused: Double = 0.0
    private var fused: FusedLocationProviderClient? = null
    private var lastFix: Location? = null

    @Volatile
    private var phase: DashPhase = DashPhase.IDLE

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { onFix(it) }
        }
    }

    val isTracking: Boolean get() = startedAt != 0L

    /** Latest session boundary-worthy event (upper bound — see [markSeen]). */
    val lastSeenAt: Long get() = seenAt

    /**
     * The phase only affects fixes arriving after the change; distance already counted stays with
     * its old phase.
     */
    fun setPhase(next: DashPhase) { phase = next }

    /** Record a session boundary-worthy event. Upper bound, not a proven span:
     *  it vouches the distance to date, so a later watchdog stop keeps the
     *  distance up to here while rejecting the phantom over-run. */
    fun markSeen(at: Long) {
        // Ignored when no session is open, so a stale event cannot set seenAt after a close.
        if (!isTracking) return
        seenAt = at
        // Stored already in miles so a watchdog close can use them without converting.
        vouchedIdle = idleMeters / METERS_PER_MILE
        vouchedDelivery = deliveryMeters / METERS_PER_MILE
        vouchedPaused = pausedMeters / METERS_PER_MILE
    }

    /** Open a Dash session at [at]. The
     *  phase accounting starts in [initialPhase] so the current phase doesn't
     *  wait out the feed's first pings. */
    fun start(at: Long, reason: String, initialPhase: DashPhase = DashPhase.IDLE) {
        if (isTracking) return
        if (!hasLocation()) {
            DiagnosticsLog.record(service, "dash: not tracked (no location permission)")
            return
        }
        startedAt = at
        seenAt = at
        idleMeters = 0.0
        deliveryMeters = 0.0
        pausedMeters = 0.0
        vouchedIdle = 0.0
        vouchedDelivery = 0.0
        vouchedPaused = 0.0
        lastFix = null
        phase = initialPhase
        // Hold a foreground slot for the session's life — it's a distance
        // trace and must keep running in the background. If the slot can't be
        // claimed, don't track.
        if (!ForegroundOwner.acquire(service, "dash")) {
            DiagnosticsLog.record(service, "dash: start FAILED (foreground service refused)")
            // Resetting startedAt keeps isTracking false, so a later start may try again.
            startedAt = 0
            return
        }
        DiagnosticsLog.record(service, "dash: started (reason=$reason)")
        // Snapshot the open so the check-in loop stops once this session has
        // been closed or replaced by a later start.
        val openedAt = startedAt
        persistJob?.cancel()
        persistJob = scope.launch {
            // Until this returns, sessionId stays 0 and a stop in between closes an inferred row
            // rather than this one.
            sessionId = ServiceLocator.repository.beginDashSession(openedAt, reason)
            // Progressively check in while the session runs: the
            // checkpoint above already holds (start, reason), so a crash here
            // loses only the latest minute.
            while (isActive) {
                delay(PERSIST_INTERVAL_MS)
                // A close or a newer start changes startedAt, so this loop stops before touching
                // another session's row.
                if (startedAt != openedAt) return@launch
                val extended = ServiceLocator.repository.extendDashSession(
                    sessionId, System.currentTimeMillis(), seenAt,
                    idleMeters / METERS_PER_MILE,
                    deliveryMeters / METERS_PER_MILE,
                    pausedMeters / METERS_PER_MILE,
                )
                if (!extended) {
                    // The session was closed meanwhile (extend no-ops on a closed row).
                    // DO NOT reopen it here: a [start] for a *newer* session may already
                    // be running and owns `sessionId` — reopening would clobber its id.
                    DiagnosticsLog.record(service, "dash: extend after close ignored")
                    return@launch
                }
            }
        }
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS)
            .setMinUpdateDistanceMeters(MIN_DISPLACEMENT_M)
            .build()
        // A denied request leaves the session open with no distance, and fused stays null so
        // finish skips removal.
        try {
            LocationServices.getFusedLocationProviderClient(service).also { fused = it }
                .requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Log.w(TAG, "location updates denied", e)
            DiagnosticsLog.record(service, "dash: location updates denied")
        }
    }

    /** A dash-end event detected from the feed itself: all distance so far
     *  is counted. */
    fun stopDetected(at: Long) = finish(reason = "detected", endedAt = at, seenAt = at)

    /** Fallback end: only the distance vouched at the last [markSeen] is
     *  kept. */
    fun stopByWatchdog(at: Long) = finish(reason = "watchdog", endedAt = at, seenAt = seenAt, vouched = true)

    private fun finish(reason: String, endedAt: Long, seenAt: Long, vouched: Boolean = false) {
        if (!isTracking) return
        // Snapshot before the reset below wipes it.
        val sessionToClose = sessionId
        // A watchdog close takes the miles frozen at the last markSeen; a detected stop takes
        // everything accumulated up to now.
        val idle = if (vouched) vouchedIdle else idleMeters / METERS_PER_MILE
        val delivery = if (vouched) vouchedDelivery else deliveryMeters / METERS_PER_MILE
        val paused = if (vouched) vouchedPaused else pausedMeters / METERS_PER_MILE
        // Clearing startedAt first makes a running check-in loop see the close and exit, and makes
        // later fixes and markSeen calls no-ops.
        startedAt = 0
        persistJob?.cancel()
        persistJob = null
        fused?.let {
            try {
                it.removeLocationUpdates(locationCallback)
            } catch (e: Exception) {
                // Best effort: the client may already be gone.
            }
        }
        fused = null
        lastFix = null
        ForegroundOwner.release(service, "dash")
        DiagnosticsLog.record(
            service,
            "dash: ended (reason=$reason, idle=%.1f, delivery=%.1f, paused=%.1f mi)".format(idle, delivery, paused),
        )
        if (vouched) {
            DiagnosticsLog.record(
                service,
                "dash: watchdog close, over-run discarded (unvouched=${((endedAt - seenAt) / 60_000)} min)",
            )
        }
        scope.launch {
            // A zero id means the begin call had not yet returned a row, so a fresh row opened at
            // endedAt is closed instead, giving a zero-length inferred session.
            val id = if (sessionToClose != 0L) sessionToClose
            else ServiceLocator.repository.beginDashSession(startedAtFallback(endedAt), "inferred")
            ServiceLocator.repository.endDashSession(
                id, reason, endedAt, seenAt, idle, delivery, paused, vouched,
            )
        }
        // Cleared only after the id was captured above, so the close writes to the row this
        // session opened.
        sessionId = 0
    }

    // No open time survives into finish, so an inferred session starts at its end.
    private fun startedAtFallback(endedAt: Long): Long = endedAt

    fun onDestroy() {
        persistJob?.cancel()
        fused?.let {
            try {
                it.removeLocationUpdates(locationCallback)
            } catch (e: Exception) {
                // Best effort: the client may already be gone.
            }
        }
        fused = null
        // Forget the open session quietly: if the service is dying mid-Dash we
        // can't vouch an end, so the row is left open.
        startedAt = 0
    }

    private fun onFix(loc: Location) {
        // Good fixes only and physically possible moves only. A coarse reading
        // is going to land in the middle of the block — too coarse to weigh a
        // gap against — and a displacement implying ~impossible speed is a
        // glitch, not a drive, so it's dropped entirely.
        if (loc.hasAccuracy() && loc.accuracy > MAX_ACCURACY_M) return
        val prev = lastFix
        // The first good fix only sets the baseline, so a session's distance starts at its second
        // accepted fix.
        if (prev == null) {
            lastFix = loc
            return
        }
        val meters = prev.distanceTo(loc).toDouble()
        // A clock step backwards clamps dt to 0, which skips the speed test, so the displacement
        // is still counted.
        val dt = (loc.time - prev.time).coerceAtLeast(0L) / 1000.0
        // Example: 1,000 m in 20 s is 50 m/s, above the 45 m/s cap, so the move is dropped.
        if (dt > 0 && meters / dt > MAX_PLAUSIBLE_MPS) {
            // Impossible speed: drop the displacement but KEEP the later fix as
            // the new baseline — otherwise one glitch poisons every subsequent
            // delta and real driving stops counting.
            lastFix = loc
            return
        }
        // Attribute the delta to the current phase.
        when (phase) {
            DashPhase.IDLE -> idleMeters += meters
            DashPhase.DELIVERING -> deliveryMeters += meters
            DashPhase.PAUSED -> pausedMeters += meters
        }
        lastFix = loc
    }

    private fun hasLocation(): Boolean =
        ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        private const val TAG = "DashTracker"
        const val INTERVAL_MS = 20_000L
        const val MIN_DISPLACEMENT_M = 25f

        // Progressive check-in: one extra row update per minute of dash.
        private const val PERSIST_INTERVAL_MS = 60_000L

        // Fix-quality and implausible-speed caps: see [onFix].
        const val MAX_ACCURACY_M = 60f
        /**
         * 45 m/s is about 100 mph.
         */
        const val MAX_PLAUSIBLE_MPS = 45.0 // ~100 mph

        /**
         * Distances accumulate in metres and are divided by this only when reported.
         */
        private const val METERS_PER_MILE = 1609.344
    }
}
