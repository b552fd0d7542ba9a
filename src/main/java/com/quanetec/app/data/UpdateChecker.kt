package com.quanetec.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Polls a static version marker, `app-version.json`, so the app can surface a pointer to a newer build.
 *
 * Whatever surfaces [available] sends the user to the download page; nothing installs in-process, downloads, or replaces the running app.
 *
 * [check] fetches at most once per [CHECK_INTERVAL_MS] and stays silent on any failure. [checkNow] fetches on request and reports the outcome.
 */
object UpdateChecker {
    private const val PREFS = "tipper_updates"
    private const val KEY_LAST_CHECK = "lastCheckAt"
    private const val KEY_VERSION = "latestVersion"
    private const val KEY_URL = "latestUrl"

    data class Update(val version: String, val url: String)

    /**
     * The outcome of a check the user asked for.
     */
    sealed interface ManualResult {
        /** A strictly newer version is on offer. */
        data class Available(val update: Update) : ManualResult

        /** Reached the marker and it names nothing newer; [installed] names this build. */
        data class UpToDate(val installed: String) : ManualResult

        /** No answer: offline, timed out, or a marker that names no usable version. */
        data object Unreachable : ManualResult
    }

    private const val TAG = "TipperUpdate"

    private val _available = MutableStateFlow<Update?>(null)
    val available: StateFlow<Update?> = _available.asStateFlow()

    private val _revealed = MutableStateFlow(0)

    /** Incremented each time a requested check finds an update available. */
    val revealed: StateFlow<Int> = _revealed.asStateFlow()

    suspend fun check(context: Context): Update? = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A never-checked install reads 0 here, so the first call always fetches.
        if (now - prefs.getLong(KEY_LAST_CHECK, 0L) > CHECK_INTERVAL_MS) {
            // A failed fetch still stamps the time, so a bad network waits a full interval instead
            // of retrying on every call.
            if (!fetch(prefs, now)) prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
        }
        // The last recorded version is reported even when this fetch failed or was skipped.
        cached(prefs).also { _available.value = it }
    }

    /**
     * Fetches the marker right away, regardless of the schedule, and reports what was found.
     */
    suspend fun checkNow(context: Context): ManualResult = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Unlike check, a failed manual fetch leaves the last-check time untouched.
        val fetched = fetch(prefs, now)
        val update = cached(prefs).also { _available.value = it }
        // The raw stored version decides Unreachable versus UpToDate; a failed fetch reports
        // Unreachable even if an older cached update exists.
        manualResult(fetched, prefs.getString(KEY_VERSION, null), update, "2.1.5")
            .also { if (it is ManualResult.Available) _revealed.value++ }
    }

    /** True iff a usable version was fetched and recorded this time, as opposed to failing quietly. */
    private fun fetch(prefs: SharedPreferences, now: Long): Boolean = try {
        fetchOrFail(prefs, now)
    } catch (e: Exception) {
        // Fail silent: no pointer on a failed check.
        Log.d(TAG, "version check failed: ${e.message}")
        false
    }

    private fun fetchOrFail(prefs: SharedPreferences, now: Long): Boolean {
        val conn = URL("https://appsite.example/app-version.json").openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        // A non-2xx response makes inputStream throw, which fetch turns into a quiet false.
        val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        conn.disconnect()
        val json = JSONObject(body)
        val latest = json.optString("latest", "")
        // Only a usable version is recorded, so garbage or a blank field can
        // never surface a notice.
        return if (usableVersion(latest)) {
            // The time is stamped only together with a usable version, so the stored version and
            // stamp always change as a pair.
            prefs.edit()
                .putLong(KEY_LAST_CHECK, now)
                .putString(KEY_VERSION, latest.trim())
                .putString(KEY_URL, json.optString("url", "https://appsite.example/download"))
                .apply()
            true
        } else false
    }

    private fun cached(prefs: SharedPreferences): Update? {
        val latest = prefs.getString(KEY_VERSION, null)?.takeIf { it.isNotBlank() }
            ?: return null
        val url = prefs.getString(KEY_URL, null)?.takeIf { it.isNotBlank() }
            ?: "https://appsite.example/download"
        // A stored version equal to or older than this build, such as after upgrading, yields null
        // rather than a stale notice.
        return if (isNewer(latest, "2.1.5")) Update(latest, url) else null
    }

    /**
     * What a requested check says, given what it found.
     *
     * A check that could not reach anything reports [ManualResult.Unreachable] rather than staying silent.
     */
    internal fun manualResult(fetched: Boolean, latest: String?, update: Update?, installed: String): ManualResult =
        when {
            // A successful fetch with a usable version always stores a non-blank one, so the blank
            // check only matters for direct callers.
            !fetched || latest.isNullOrBlank() -> ManualResult.Unreachable
            update != null -> ManualResult.Available(update)
            else -> ManualResult.UpToDate(installed)
        }

    /**
     * A usable marker names a real version: after trimming and an optional `v` prefix, it starts with a digit. Rejects null, a blank field and the literal `null`.
     */
    internal fun usableVersion(v: String?): Boolean {
        if (v == null || v.isBlank() || v.trim() == "null") return false
        // "v2.0" and " 3" pass; "vx" and "latest" fail.
        return v.trim().removePrefix("v").firstOrNull()?.isDigit() == true
    }

    /** Plain numeric comparison ("1.4.7" > "1.4.6"). Any pre-release tail (e.g. "-rc1")
     *  is stripped from both sides before comparing. Non-numeric or missing parts
     *  compare as 0. */
    internal fun isNewer(remote: String, local: String): Boolean {
        // "v1.4.7-rc1" becomes ["1", "4", "7"]; "1.4" against "1.4.0" compares equal, since the
        // missing part reads as 0.
        fun parts(v: String) = v.trim().removePrefix("v").substringBefore("-").split(".")
        val r = parts(remote)
        val l = parts(local)
        for (i in 0 until maxOf(r.size, l.size)) {
            val rv = r.getOrNull(i)?.toIntOrNull() ?: 0
            val lv = l.getOrNull(i)?.toIntOrNull() ?: 0
            // The first differing part decides, so "1.10" is newer than "1.9".
            if (rv != lv) return rv > lv
        }
        // Equal versions are not newer, so no notice appears for the running build.
        return false
    }

    /**
     * How often [check] goes to the public marker on its own: 20 hours.
     */
    internal const val CHECK_INTERVAL_MS = 72_000_000L
}
