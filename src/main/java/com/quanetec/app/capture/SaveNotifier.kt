/*
 * Posts a confirmation notification after orders are saved, on the high-importance channel that
 * ensureChannel creates. Call ensureChannel before tipSaved, because on Android 8 and later a
 * notification sent to a channel that does not exist is not shown. tipSaved returns early when
 * notifications are disabled. Otherwise it builds a tap intent to MainActivity, picks singular or
 * plural wording and posts the notification.
 */
package com.quanetec.app.capture

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quanetec.app.MainActivity
import com.quanetec.app.R
import com.quanetec.app.data.Money

/**
 * Posts a short-lived confirmation each time orders are saved. Tapping it opens the app.
 */
@Suppress("MissingPermission")
object SaveNotifier {
    private const val CHANNEL_ID = "capture_events"
    /**
     * Every confirmation uses this one ID, so a new save replaces a confirmation that is still
     * showing instead of stacking.
     */
    private const val NOTIFICATION_ID = 101
    private const val TAG = "TipperNotify"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Saved orders",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Confirms each order the moment Tipper saves it"
        }
        // Creating a channel that already exists updates only its name and description, so
        // repeated calls are harmless, but a changed importance is not applied.
        manager.createNotificationChannel(channel)
    }

    /**
     * Never throws on a blocked notification: the failure is logged and the save stands.
     */
    fun tipSaved(context: Context, matchedCount: Int, tipCount: Int, totalCents: Int) {
        try {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                Log.d(TAG, "notifications disabled \u2014 skipping save confirmation")
                return
            }
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The title counts matched orders, while the body counts tips, so the two numbers can
            // differ; for example, 3 gives "3 orders saved ✓", and 0 also takes the plural form.
            val title = if (matchedCount == 1) "Order saved \u2713" else "$matchedCount orders saved \u2713"
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_tipper)
                .setContentTitle(title)
                .setContentText(savedText(tipCount, totalCents))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTimeoutAfter(5 * 60_000L)
                .build()
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "notification blocked", e)
        }
    }

    /**
     * The plural form is used for every count other than 1, including 0.
     */
    internal fun savedText(tipCount: Int, totalCents: Int): String =
        if (tipCount == 1) "${Money.formatCents(totalCents)} tip recorded to your history"
        else "${Money.formatCents(totalCents)} in tips recorded to your history"
}
