package com.quanetec.app.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** A swiped-away "On a delivery" notification: re-posted while the delivery runs. */
class DeliveryNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = DeliveryNotifier.onSwipedAway(context)
}

/** A swiped-away "Waiting for an offer" notification: re-posted while the wait runs. */
class WaitNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = WaitNotifier.onSwipedAway(context)
}
