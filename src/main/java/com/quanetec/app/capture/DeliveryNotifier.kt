package com.quanetec.app.capture

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quanetec.app.MainActivity
import com.quanetec.app.R

/**
 * Shows an ongoing, chronometer-driven notification while a delivery is in progress.
 *
 * Lifecycle: started by [show], re-posted by [onSwipedAway], and cancelled by [cancel]
 * (also automatically once [MAX_MS] has passed since the delivery started).
 *
 * On by default; gated by [PREFS_NAME]/[KEY_ENABLED]. The channel posts at a low importance
 * level, so there are no sounds and no interruptions.
 */
object DeliveryNotifier {

    private const val CHANNEL_ID = "delivery_timer"
    private const val PREFS_NAME = "tipper_delivery_notif"
    private const val KEY_ENABLED = "enabled"
    /** Stable ID so each notification replaces the last rather than stacking duplicates. */
    private const val NOTIFICATION_ID = 104
    private const val TAG = "TipperDelivery"
    /** Auto-retire the notification after this much wall-clock time since the delivery started. */
    private const val MAX_MS = 3 * 60 * 60 * 1000L

    private val handler = Handler(Looper.getMainLooper())
    private var startMs: Long = 0L
    private var showing = false

    /** Application context captured at [show] time so the auto-retire [Runnable] can call [cancel]. */
    private var appContext: Context? = null

    /**
     * This runs on the main looper and does nothing until show has stored a context, because
     * cancel needs one.
     */
    private val retire = Runnable {
        appContext?.let { cancel(it) }
    }

    /** Whether the delivery-timer notification is enabled (default: on). */
    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, on).apply()
        // Turning the timer off also removes any live notification. Turning it on posts nothing
        // until the next show.
        if (!on) cancel(context)
    }

    /**
     * Creates the notification channel (idempotent; safe to call on every launch). Importance is
     * low so it stays silent, with no heads-up and no badge.
     */
    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Delivery timer",
            NotificationManager.IMPORTANCE_LOW, // ongoing + chronometer; no sound/heads-up
        ).apply {
            description = "Shows how long you've been on the current delivery"
            setShowBadge(false)
        }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    /**
     * Show (or refresh) the notification with a chronometer starting at [deliveryStartMs].
     * No-op when disabled via [isEnabled].
     */
    fun show(context: Context, deliveryStartMs: Long) {
        // While disabled, no state is recorded, so a later swipe event cannot post either.
        if (!isEnabled(context)) return
        appContext = context.applicationContext
        startMs = deliveryStartMs
        showing = true
        post(context)
        // Schedule auto-retire at MAX_MS after the delivery started.
        handler.removeCallbacks(retire)
        // A delivery that started more than MAX_MS ago gets a zero delay, so the retire runs on
        // the next main-loop pass and cancels right away.
        val delay = (MAX_MS - (System.currentTimeMillis() - deliveryStartMs)).coerceAtLeast(0)
        handler.postDelayed(retire, delay)
    }

    /**
     * Re-posts the notification after it was swiped away, as long as a delivery timer is active.
     */
    fun onSwipedAway(context: Context) {
        // A zero start time means cancel already ran, so a late swipe after retirement never
        // brings the notification back.
        if (!showing || startMs == 0L) return
        appContext = context.applicationContext
        post(context)
    }

    private fun post(context: Context) {
        try {
            val manager = NotificationManagerCompat.from(context)
            // Notifications disabled: just do nothing; the app still works.
            if (!manager.areNotificationsEnabled()) return

            val openApp = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Delivered to the receiver when the notification is dismissed.
            val dismissIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, com.quanetec.app.capture.DeliveryNotificationReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_tipper)
                .setContentTitle("On a delivery")
                .setWhen(startMs)
                .setUsesChronometer(true)
                .setShowWhen(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp)
                .setDeleteIntent(dismissIntent)  // fires when the user dismisses this notification.
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSortKey("1_delivery_timer")
                .build()
            // The fixed ID makes each re-post replace the current notification, and the
            // only-alert-once flag keeps a refresh silent.
            manager.notify(NOTIFICATION_ID, notification)
        } catch (se: SecurityException) {
            // The timer is optional, so log and move on rather than crashing the caller.
            Log.w(TAG, "delivery-timer notification blocked", se)
        }
    }

    /** Retires the notification and its auto-retire timer. */
    fun cancel(context: Context) {
        // State is cleared before the system cancel, so even if that call throws, later swipes
        // will not re-post.
        showing = false
        startMs = 0L
        handler.removeCallbacks(retire)
        try {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            // Cancelling is best effort; only log the failure.
            Log.w(TAG, "delivery-timer cancel failed", e)
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
