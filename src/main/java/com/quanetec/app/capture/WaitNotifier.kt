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
 * Shows an ongoing Tipper notification with a running chronometer while waiting for an offer, optionally
 * with a move-on suggestion. Tap opens the dashboard.
 */
object WaitNotifier {
    private const val TAG = "TipperWait"
    private const val CHANNEL_ID = "wait_timer"
    private const val NOTIFICATION_ID = 103
    private const val PREFS = "tipper_wait_notif"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_MOVE_ON_ENABLED = "move_on_suggestion"

    // The notification retires itself this long after the spell started.
    private const val MAX_WAIT_MS = 3 * 60 * 60_000L

    private var showing = false
    private var spellStartMs = 0L

    /** Optional move-on suggestion rendered along with the chronometer; null when none. */
    private var advice: String? = null

    private var appContext: Context? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * This falls back to appContext because the runnable may fire after the posting caller is
     * gone. If nothing was ever shown, it does nothing.
     */
    private val retire = Runnable { appContext?.let { cancel(it) } }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, on).apply()
        // Disabling also tears down any spell that is showing, so a later showMoveOn or swipe
        // re-post is ignored until show runs again.
        if (!on) cancel(context)
    }

    fun isMoveOnEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_MOVE_ON_ENABLED, true)

    fun setMoveOnEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_MOVE_ON_ENABLED, on).apply()
        // Strip the suggestion from a notification that is already showing.
        if (!on && showing) {
            // Clearing advice before re-posting rebuilds the notification without the text line,
            // because post adds text only when advice is non-null.
            advice = null
            appContext?.let { post(it) }
        }
    }

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationChannel(
            CHANNEL_ID,
            "Wait timer",
            NotificationManager.IMPORTANCE_LOW, // ongoing entry; never buzz
        ).apply {
            description = "Shows how long you've been waiting for an offer"
            setShowBadge(false)
        }.also { nm.createNotificationChannel(it) }
    }

    /**
     * [startMs] is the spell's origin; it is the chronometer's base and the reference for the retire timer.
     */
    fun show(context: Context, startMs: Long) {
        if (!isEnabled(context)) return
        // The application context is kept because the retire runnable and later re-posts outlive
        // the caller's context.
        appContext = context.applicationContext
        spellStartMs = startMs
        showing = true
        // A fresh spell starts without a suggestion.
        advice = null
        post(context)
        // Backstops a stuck spell (shown and never lifted) rather than running a dead clock.
        handler.removeCallbacks(retire)
        // The delay counts from the spell's origin, not from now. For example, a spell that
        // started 2h ago retires in 1h. A spell older than 3h gets a delay clamped to 0 and
        // retires at once. The earlier callback is removed first, so only one retire is ever
        // pending.
        handler.postDelayed(retire, (MAX_WAIT_MS - (System.currentTimeMillis() - startMs)).coerceAtLeast(0L))
    }

    /**
     * Attaches the suggestion line to the showing notification, or does nothing when no spell is showing
     * or the feature is disabled.
     */
    fun showMoveOn(context: Context, text: String) {
        // spellStartMs is 0 only after cancel or before the first show. In that case no spell
        // exists to attach to.
        if (!showing || spellStartMs == 0L) return
        if (!isEnabled(context) || !isMoveOnEnabled(context)) return
        appContext = context.applicationContext
        advice = text
        post(context)
    }

    /**
     * The user cleared the entry; while a spell is active it is posted again.
     */
    fun onSwipedAway(context: Context) {
        // The entry is re-posted, so it cannot be dismissed while a spell is active. Only cancel
        // ends it.
        if (!showing || spellStartMs == 0L) return
        appContext = context.applicationContext
        post(context)
    }

    private fun post(context: Context) {
        try {
            val mgr = NotificationManagerCompat.from(context)
            // If notifications are blocked, nothing is posted, but the showing state stays set.
            if (!mgr.areNotificationsEnabled()) return

            val openApp = PendingIntent.getActivity(
                context,
                0,
                android.content.Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            // Delivered when the user swipes the entry away.
            val dismiss = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, WaitNotificationReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val b = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_tipper)
                .setContentTitle("Waiting for an offer")
            val adviceNow = advice
            if (adviceNow != null) {
                b.setContentText(adviceNow)
                b.setStyle(NotificationCompat.BigTextStyle().bigText(adviceNow))
            }
            val n = b
                .setWhen(spellStartMs)
                .setUsesChronometer(true)
                .setShowWhen(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp)
                .setDeleteIntent(dismiss)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            // Reusing the same id means every post replaces the single entry instead of stacking
            // new ones.
            mgr.notify(NOTIFICATION_ID, n)
        } catch (e: SecurityException) {
            Log.w(TAG, "wait-timer notification blocked", e)
        }
    }

    fun cancel(context: Context) {
        // State is reset before the system cancel, so a cancel that fails still leaves no spell
        // for later re-posts.
        showing = false
        spellStartMs = 0L
        advice = null
        handler.removeCallbacks(retire)
        try { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
        catch (e: Exception) { Log.w(TAG, "wait-timer cancel failed", e) }
    }
}
