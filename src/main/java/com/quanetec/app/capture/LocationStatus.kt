package com.quanetec.app.capture

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * What location access the app actually holds, and the one settings deep
 * link. Two separate tiers — the foreground pair (fine or coarse) and
 * background access.
 */
object LocationStatus {
    /**
     * Either fine or coarse counts, so true does not imply precise fixes.
     */
    fun hasForeground(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Below Q there is no separate background permission, so foreground access stands in for it.
     */
    fun hasBackground(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else hasForeground(context)

    /**
     * The app's own settings page — the Location row is one tap in, and
     * that row is where the "While using the app"-vs-"Allow all the
     * time" choice is made.
     */
    fun openAppSettings(context: Context) {
        // NEW_TASK is required because the context may not be an Activity.
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private fun granted(
        context: Context,
        perm: String,
    ): Boolean =
        context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
}
