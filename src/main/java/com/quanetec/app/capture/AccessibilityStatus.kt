package com.quanetec.app.capture

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Whether the capture service is turned on, and the way to Android's screen that turns it on. */
object AccessibilityStatus {
    fun isEnabled(context: Context): Boolean {
        val on = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val me = ComponentName(context, AccessibilityCapture::class.java)
        return on.split(':').any { ComponentName.unflattenFromString(it) == me }
    }

    fun openSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
