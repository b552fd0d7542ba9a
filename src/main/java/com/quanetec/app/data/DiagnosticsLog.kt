package com.quanetec.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Local crash/error log, off by default.
 *
 * Off-state cost: one SharedPreferences read and an early return; the file
 * system is not touched.
 *
 * The file is capped at [MAX_BYTES]; when it rolls over, the previous
 * generation is kept as ".prev".
 */
object DiagnosticsLog {

    private const val PREFS = "tipper_diagnostics"
    private const val KEY_ENABLED = "enabled"
    private const val FILE = "tipper_diagnostics.txt"
    private const val PREV_FILE = "tipper_diagnostics.prev.txt"
    private const val MAX_BYTES = 256_000L
    private const val TAG = "TipperDiag"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, on).apply()
        // Recorded after the flag is queued, and isEnabled reads the in-memory value, so this line
        // is logged.
        if (on) record(context, "Diagnostics turned on.")
    }

    /**
     * Logs a crash with its stack trace if diagnostics are on.
     */
    fun recordCrash(context: Context, thread: Thread, error: Throwable) {
        // Checked before building the trace so the off state does no stack-trace formatting.
        if (!isEnabled(context)) return
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        append(context, "CRASH on \"${thread.name}\"\n$trace")
    }

    /**
     * Log a handled failure or notable event. No-op when diagnostics are off.
     */
    fun record(context: Context, message: String, error: Throwable? = null) {
        if (!isEnabled(context)) return
        val trace = if (error != null) {
            "\n" + StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        } else ""
        append(context, message + trace)
    }

    /** Combined size of the current + rolled-over log, in bytes. */
    fun sizeBytes(context: Context): Long =
        lengthOrZero(file(context)) + lengthOrZero(prev(context))

    /** Delete all logged diagnostics. */
    fun clear(context: Context) {
        file(context).delete()
        prev(context).delete()
    }

    /**
     * The full report text. Leads with a small device/app header so a report
     * is self-contained.
     */
    fun buildReport(context: Context): String {
        val header = buildString {
            append("Tipper diagnostics").append('\n')
            append("Generated: ").append(stamp(System.currentTimeMillis())).append('\n')
            append("App: 2.1.5 (380)").append('\n')
            append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
            append("Android: ")
                .append(Build.VERSION.RELEASE)
                .append(" (API ")
                .append(Build.VERSION.SDK_INT)
                .append(')')
                .append('\n')
            append("----").append('\n')
        }
        val body = buildString {
            // Older generation first so the report reads in chronological order.
            append(readOrEmpty(prev(context)))
            append(readOrEmpty(file(context)))
        }.ifBlank { "No crashes or errors logged. \uD83C\uDF89\n" }
        return header + body
    }

    private fun append(context: Context, block: String) {
        try {
            val log = file(context)
            // Size is checked before writing, so the file can exceed MAX_BYTES by one entry before
            // it rolls over.
            if (log.length() > MAX_BYTES) {
                // Roll over: keep one previous generation, start fresh.
                prev(context).apply { if (exists()) delete() }
                // If the rename fails, appending continues on the oversized file; no exception is
                // raised.
                log.renameTo(prev(context))
            }
            // appendText creates the file on first use; two blank lines separate entries.
            log.appendText("[${stamp(System.currentTimeMillis())}] $block\n\n")
        } catch (e: Exception) {
            // Diagnostics must never crash the host. Drop the entry and note it.
            Log.w(TAG, "diagnostics write failed", e)
        }
    }

    private fun file(context: Context) = File(context.filesDir, FILE)
    private fun prev(context: Context) = File(context.filesDir, PREV_FILE)

    private fun lengthOrZero(file: File): Long = if (file.exists()) file.length() else 0L

    private fun readOrEmpty(file: File): String =
        if (file.exists()) file.readText() else ""

    private fun stamp(epochMs: Long): String {
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // digits ASCII.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return fmt.format(Date(epochMs))
    }
}
