package com.quanetec.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Gates Tipper's subscription features (Insights and the maps) behind a Lemon Squeezy license key.
 *
 * Flow: the user pastes the key from their receipt → we `activate` it against Lemon Squeezy and
 * store the key + instance id. Thereafter we `validate` at most every [REVALIDATE_MS]; a
 * definitive revocation clears the stored key. If the server can't be reached, the key stays
 * usable for [GRACE_MS] after the last successful validation.
 */
object License {

    data class ActivationResult(val ok: Boolean, val message: String)

    private const val PREFS = "tipper_license"
    private const val KEY_LICENSE = "licenseKey"
    private const val KEY_INSTANCE = "instanceId"
    private const val KEY_LAST_VALID = "lastValidatedAt"

    private const val REVALIDATE_MS = 3L * 86_400_000L      // validate at most every 3 days
    private const val GRACE_MS = 14L * 86_400_000L          // 14 days offline grace

    private const val ACTIVATE_URL = "https://api.lemonsqueezy.com/v1/licenses/activate"
    private const val VALIDATE_URL = "https://api.lemonsqueezy.com/v1/licenses/validate"

    /** True while there's a stored key and the last successful validation is within the grace window. */
    fun isLicensed(context: Context): Boolean {
        val prefs = prefs(context)
        val key = prefs.getString(KEY_LICENSE, null)
        if (key.isNullOrBlank()) return false
        val last = prefs.getLong(KEY_LAST_VALID, 0L)
        // A missing timestamp reads as 0, so a key without one is outside the window; after
        // activation this allows 14 days with no successful validation.
        return System.currentTimeMillis() - last <= GRACE_MS
    }

    fun hasStoredKey(context: Context): Boolean =
        !prefs(context).getString(KEY_LICENSE, null).isNullOrBlank()

    fun statusLine(context: Context): String {
        val key = prefs(context).getString(KEY_LICENSE, null)
        return when {
            key != null && isLicensed(context) -> "Licensed ✓  (…${key.takeLast(6)})"
            // A stored key whose grace window has passed lands here, because only the network can
            // restore it.
            key != null -> "License needs re-checking — connect to the internet"
            else -> "Free — recording is yours forever; a subscription adds Insights and the maps"
        }
    }

    /** Activate a pasted key against Lemon Squeezy. Network → run off the main thread. */
    suspend fun activate(context: Context, rawKey: String): ActivationResult = withContext(Dispatchers.IO) {
        val key = rawKey.trim()
        // Anything shorter than 10 characters is rejected here without a network call.
        if (key.length < 10) return@withContext ActivationResult(false, "That doesn't look like a license key.")
        try {
            val resp = post(ACTIVATE_URL, mapOf(
                "license_key" to key,
                "instance_name" to "Tipper on ${Build.MODEL}"
            ))
            val activated = resp.optBoolean("activated", false)
            if (activated) {
                // If the instance object or its id is absent, an empty id is stored, and
                // validation then sends an empty instance_id.
                val instanceId = resp.optJSONObject("instance")?.optString("id") ?: ""
                prefs(context).edit()
                    .putString(KEY_LICENSE, key)
                    .putString(KEY_INSTANCE, instanceId)
                    .putLong(KEY_LAST_VALID, System.currentTimeMillis())
                    .apply()
                ActivationResult(true, "Unlocked — thanks for supporting Tipper!")
            } else {
                // A blank or missing error string gets a generic message; an unmatched one is
                // shown to the user exactly as received.
                ActivationResult(false, friendly(resp.optString("error", "").ifBlank { "The key was not accepted." }))
            }
        } catch (e: Exception) {
            Log.w(TAG, "activate failed", e)
            ActivationResult(false, "Couldn't reach the license server. Check your connection and try again.")
        }
    }

    /** Periodically re-check the stored key. A definitive revocation clears the stored key; an
     *  inconclusive result or a network error keeps it (the time-based grace then decides).
     *  Best-effort — never throws. */
    suspend fun revalidateIfDue(context: Context): Unit = withContext(Dispatchers.IO) {
        val prefs = prefs(context)
        val key = prefs.getString(KEY_LICENSE, null)
        if (key == null) return@withContext
        val last = prefs.getLong(KEY_LAST_VALID, 0L)
        // Until three days have passed since the last success, no request is made. A key that was
        // never stamped reads as 0, so it is always due.
        if (System.currentTimeMillis() - last < REVALIDATE_MS) return@withContext
        try {
            val resp = post(VALIDATE_URL, mapOf(
                "license_key" to key,
                "instance_id" to (prefs.getString(KEY_INSTANCE, "") ?: "")
            ))
            if (resp.optBoolean("valid", false)) {
                // Only a positive validation moves the timestamp, so failures and inconclusive
                // replies leave the grace window running from the last success.
                prefs.edit().putLong(KEY_LAST_VALID, System.currentTimeMillis()).apply()
            } else if (isRevocation(resp)) {
                Log.i(TAG, "license revoked: ${resp.optString("error")}")
                // Removing the key makes isLicensed and hasStoredKey false at once, while
                // lastValidatedAt stays but is ignored without a key.
                prefs.edit().remove(KEY_LICENSE).remove(KEY_INSTANCE).apply()
            } else {
                // Inconclusive: keep the key and let the grace window decide.
                Log.w(TAG, "revalidate inconclusive, keeping license: $resp")
            }
        } catch (e: Exception) {
            Log.d(TAG, "revalidate skipped: ${e.message}") // offline → keep the key
        }
    }

    /** Definitive revocation only: an explicit `valid:false` plus a non-active
     *  `license_key.status`; failing a status, one of the known reason tokens in the `error` text. */
    internal fun isRevocation(resp: JSONObject): Boolean {
        // Only an explicit valid:false can signal a revocation.
        if (!resp.has("valid") || resp.optBoolean("valid", true)) return false
        // A missing license_key object and a missing status both end up as "", which sends the
        // check on to the error-text fallback.
        val status = resp.optJSONObject("license_key")?.optString("status", "") ?: ""
        // A structured status wins over the error text: any non-blank status other than "active"
        // counts as revoked, even when the error text names no known reason.
        if (status.isNotBlank()) return !status.equals("active", ignoreCase = true)
        // No structured status: fall back to the reason tokens in the error text.
        val error = resp.optString("error", "")
        return REVOCATION_REASONS.any { error.contains(it, ignoreCase = true) }
    }

    private val REVOCATION_REASONS = listOf(
        "not found", "expired", "disabled", "inactive", "refunded", "cancelled", "canceled"
    )

    /** POST form-encoded params; returns the parsed JSON object (works for 2xx and 4xx/5xx). */
    private fun post(url: String, params: Map<String, String>): JSONObject {
        // Keys and values are URL-encoded, so a pasted key with "&" or "=" cannot split the form
        // body.
        val body = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // HttpURLConnection throws from inputStream on a 4xx/5xx status, so the error body is
            // read from errorStream instead; Lemon Squeezy puts its JSON reason there, which
            // activate and isRevocation rely on.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            // A response with no body parses as an empty object, so every optBoolean check falls
            // to its default and the result counts as not activated or inconclusive rather than
            // throwing.
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: "{}"
            JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    /** Map Lemon Squeezy's terse error strings to something a non-technical user can act on. */
    private fun friendly(error: String): String = when {
        error.contains("not found", ignoreCase = true) ->
            "That key wasn't found. Double-check for typos — it's in your purchase email."
        // Checks run in order and the first match wins, so an error naming more than one reason
        // shows only the earliest one listed here.
        error.contains("activation limit", ignoreCase = true) ->
            "This key is already in use on the maximum number of devices."
        error.contains("expired", ignoreCase = true) ->
            "This key's subscription has expired."
        error.contains("disabled", ignoreCase = true) ->
            "This key has been disabled."
        else -> error
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val TAG = "TipperLicense"
}
