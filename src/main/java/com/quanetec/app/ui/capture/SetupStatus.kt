package com.quanetec.app.ui.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.quanetec.app.capture.AccessibilityStatus
import com.quanetec.app.capture.LocationStatus

/** What Android grants the app right now. */
fun setupStatusOf(context: Context): SetupStatus = SetupStatus(
    accessibility = AccessibilityStatus.isEnabled(context),
    overlay = Settings.canDrawOverlays(context),
    preciseLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
    foregroundLocation = LocationStatus.hasForeground(context),
    backgroundLocation = LocationStatus.hasBackground(context),
    // A runtime permission only from Android 10; granted with the install below that.
    activityRecognition = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED,
)

/** The setup status, read again on every resume, since the grants change in Android's settings. */
@Composable
fun rememberSetupStatus(): State<SetupStatus> {
    val context = LocalContext.current
    val status: MutableState<SetupStatus> = remember { mutableStateOf(setupStatusOf(context)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { status.value = setupStatusOf(context) }
    return status
}
