package com.quanetec.app.ui.map

import android.content.Context
import com.quanetec.app.capture.LocationStatus

/** Opens the app's system settings screen. */
private class OpenSettingsAction(private val context: Context) : () -> Unit {
    /**
     * Delegates to LocationStatus, which receives the given context.
     */
    override fun invoke() = LocationStatus.openAppSettings(context)
}
