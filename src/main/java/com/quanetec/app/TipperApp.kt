package com.quanetec.app

import android.app.Application
import com.quanetec.app.capture.DeliveryNotifier
import com.quanetec.app.capture.SaveNotifier
import com.quanetec.app.capture.WaitNotifier
import com.quanetec.app.data.DiagnosticsLog
import com.quanetec.app.data.ServiceLocator

/**
 * Initializes the [ServiceLocator] and the notification channels at process startup,
 * then installs the crash logger.
 */
class TipperApp :
    Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        SaveNotifier.ensureChannel(this)
        WaitNotifier.ensureChannel(this)
        DeliveryNotifier.ensureChannel(this)
        this.installCrashLogger()
    }

    /**
     * Installs a process-wide uncaught-exception handler that records the crash via
     * [DiagnosticsLog], then chains to the previously installed handler, if any.
     */
    private fun installCrashLogger() {
        // Captured before replacement so the earlier handler stays in the chain.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                DiagnosticsLog.recordCrash(this, thread, throwable)
            } finally {
                previous?.uncaughtException(thread, throwable)
            }
        }
    }
}
