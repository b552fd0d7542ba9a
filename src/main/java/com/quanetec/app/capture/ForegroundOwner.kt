package com.quanetec.app.capture

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.quanetec.app.R

/**
 * The imperative shell around [ForegroundHold]: ForegroundHold decides *what*
 * should be shown, this object actually calls `startForeground`/
 * `createNotificationChannel`/`stopForeground` against an
 * [AccessibilityService].
 *
 * **Important: this object holds no references to
 * [android.accessibilityservice.AccessibilityService] either** — same rule
 * and same reason as [ForegroundHold]: every method takes the service as an
 * argument at use time, so the process-lifetime [ForegroundHold] it
 * delegates to never captures a live service instance.
 */
object ForegroundOwner {
    /**
     * Registers [tag] and, if it became the visible owner, shows its
     * notification — returns false only when [startForeground] threw
     * (e.g. Android 12+ refusing a foreground-service start from the
     * background). The holder set is kept clean in that case: this tag is
     * released again on any failure.
     */
    fun acquire(service: AccessibilityService, tag: String): Boolean {
        // Non-null only when the visible owner changed, so a lower-priority acquire under an
        // existing owner skips both channel creation and startForeground.
        val notifiedOwner = ForegroundHold.acquire(tag)
        // A failed start must not leave the holder set lying about the
        // slot's real state — roll back so isHeld stays equal to "a
        // notification is actually shown". A null owner means the tag is
        // dominated by an existing holder and nothing needs starting.
        if (notifiedOwner != null) {
            try {
                ensureChannel(service, notifiedOwner)
                startForeground(service, notificationFor(service, notifiedOwner))
            } catch (e: Exception) {
                // This releases the tag being acquired even when the notified owner was a
                // different tag; the Release result is dropped, so nothing re-shows a notification
                // here.
                ForegroundHold.release(tag)
                Log.w(TAG, "startForeground refused for " + tag, e)
                return false
            }
        }
        // Also true when nothing was started because a higher-priority holder already owns the
        // slot.
        return true
    }

    /**
     * Releases [tag] and actually executes whatever [ForegroundHold.release]
     * asks for: [ForegroundHold.Release.Demote] (no holder left —
     * `stopForeground`), [ForegroundHold.Release.Show] (another holder
     * still wins — re-issue `startForeground` for that tag's notification),
     * [ForegroundHold.Release.Nothing] (a duplicate or stray release —
     * nothing to do).
     */
    fun release(service: AccessibilityService, tag: String) {
        when (val r = ForegroundHold.release(tag)) {
            is ForegroundHold.Release.Nothing -> {}
            is ForegroundHold.Release.Demote ->
                try {
                    // STOP_FOREGROUND_REMOVE takes the notification down along with the foreground
                    // state.
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                } catch (e: Exception) {
                    Log.w(TAG, "stopForeground failed", e)
                }
            is ForegroundHold.Release.Show ->
                try {
                    // The channel is ensured again for the new winner because its channel may
                    // never have been created if that tag never became owner before.
                    ensureChannel(service, r.tag)
                    startForeground(service, notificationFor(service, r.tag))
                } catch (e: Exception) {
                    // The tag stays released even when the handover fails, so the holder set may
                    // name an owner with no notification shown.
                    Log.w(TAG, "handover to " + r.tag + " failed", e)
                }
        }
    }

    private fun startForeground(service: AccessibilityService, notification: Notification) {
        // On Q and later the three-argument form declares the location service type; earlier
        // releases have no type argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(
                ForegroundHold.NOTIF_ID,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            @Suppress("DEPRECATION")
            service.startForeground(ForegroundHold.NOTIF_ID, notification)
        }
    }

    /**
     * Any tag other than delivery or screen, including unknown ones, gets the dash notification
     * and channel.
     */
    private fun notificationFor(service: AccessibilityService, tag: String): Notification =
        if (tag == ForegroundHold.TAG_DELIVERY) {
            NotificationCompat.Builder(service, CHANNEL_DELIVERY)
                .setSmallIcon(R.drawable.ic_stat_tipper)
                .setContentTitle("Tracking delivery miles")
                .setContentText("Measuring this delivery's time and miles")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSortKey("2_delivery_miles")
                .build()
        } else if (tag == ForegroundHold.TAG_SCREEN) {
            NotificationCompat.Builder(service, CHANNEL_SCREEN)
                .setSmallIcon(R.drawable.ic_stat_tipper)
                .setContentTitle("Recording your dash")
                .setContentText("Keeps Tipper awake while you dash")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSortKey("4_screen")
                .build()
        } else {
            NotificationCompat.Builder(service, CHANNEL_DASH)
                .setSmallIcon(R.drawable.ic_stat_tipper)
                .setContentTitle("Tracking delivery miles")
                .setContentText("Measuring the miles of this dash")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSortKey("3_dash_miles")
                .build()
        }

    /**
     * Creating a channel that already exists does not fail, so this is called before every start
     * rather than once.
     */
    private fun ensureChannel(service: AccessibilityService, tag: String) {
        // Every channel is IMPORTANCE_LOW: visible, but silent.
        val (channelId, name, description) = if (tag == ForegroundHold.TAG_DELIVERY) {
            Triple(
                CHANNEL_DELIVERY,
                "Tracking delivery miles",
                "Shows while Tipper measures a delivery's time and miles",
            )
        } else if (tag == ForegroundHold.TAG_SCREEN) {
            Triple(
                CHANNEL_SCREEN,
                "Recording your dash",
                "Shows while the Dasher app is open, so your phone doesn't put Tipper to sleep mid-dash",
            )
        } else {
            Triple(
                CHANNEL_DASH,
                "Dash mileage",
                "Shows while the miles of a whole dash are being measured",
            )
        }
        // NotificationChannel needs API 26; this code has no version check before it.
        val nm = service.getSystemService(NotificationManager::class.java)
        nm!!.createNotificationChannel(
            NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW).apply { setDescription(description) },
        )
    }

    private const val TAG = "TipperForeground"

    /**
     * Channel ids stay fixed once created, so renaming one leaves the old channel listed in system
     * settings.
     */
    private const val CHANNEL_DASH = "dash_tracking"
    private const val CHANNEL_DELIVERY = "engaged_tracking"
    private const val CHANNEL_SCREEN = "capture_awake"
}
