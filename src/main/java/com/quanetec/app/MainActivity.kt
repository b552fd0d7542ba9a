/*
 * Starts the app's single screen: it turns on edge-to-edge drawing, asks for notification
 * permission on Android 13 and later if it is missing, launches the auto-backup and license checks
 * as coroutines, then sets the composed content. Both coroutines run in the activity's lifecycle
 * scope, so they are cancelled if the activity is destroyed.
 */
package com.quanetec.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.quanetec.app.data.AutoBackup
import com.quanetec.app.data.License
import com.quanetec.app.data.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches the started state.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result is ignored */ }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        this.enableEdgeToEdge()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            !=
            PackageManager.PERMISSION_GRANTED
        ) {
            this.notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        
        // Run the auto-backup if it is due
        this.lifecycleScope.launch(Dispatchers.IO) {
            AutoBackup.runIfDue(applicationContext, ServiceLocator.repository)
        }

        // Revalidate the license if it is due
        this.lifecycleScope.launch {
            License.revalidateIfDue(applicationContext)
        }

        this.setContent(
            content = appContent
        )
    }
}
