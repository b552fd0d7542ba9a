package com.quanetec.app.data

import android.content.Context
import java.util.Locale

/**
 * Captures and restores the app's own `tipper_*` SharedPreferences files as a
 * portable map of typed values, and describes what a restore changed.
 */
object AppSettings {

    /** Every preferences file whose settings are captured and restored. */
    val BACKED_UP: List<String> = listOf(
        "tipper_prop22",
        "tipper_wait_notif",
        "tipper_delivery_notif",
        "tipper_notipper_alert",
        "tipper_diagnostics",
        "tipper_insights_layout",
        "tipper_watermark",
        "tipper_uber",
    )

    // Type tags stored with each captured value.
    const val T_BOOL = "b"
    const val T_INT = "i"
    const val T_LONG = "l"
    const val T_FLOAT = "f"
    const val T_STRING = "s"

    /** One preference value, typed so a restore writes it back as the right kind. */
    data class Entry(val type: String, val value: Any)

    /** Capture the current settings from every backed-up file. */
    fun capture(context: Context): Map<String, Map<String, Entry>> =
        BACKED_UP.associateWith { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
                .all.mapNotNull { (key, value) ->
                    when (value) {
                        is Boolean -> Entry(T_BOOL, value)
                        is Int -> Entry(T_INT, value)
                        is Long -> Entry(T_LONG, value)
                        is Float -> Entry(T_FLOAT, value)
                        is String -> Entry(T_STRING, value)
                        // Anything else (e.g. a string set) is skipped.
                        else -> null
                    }?.let { key to it }
                }.toMap()
        }.filterValues { it.isNotEmpty() }

    /**
     * Write a decoded backup back into the app's settings, returning a description
     * of what it restored. Only files present in the backup are written, and keys it
     * doesn't mention are left untouched, except that restoring pay settings may
     * clear the stored estimate choice.
     */
    fun apply(context: Context, settings: Map<String, Map<String, Entry>>): List<String> {
        // An empty backup writes nothing and reports nothing.
        if (settings.isEmpty()) return emptyList()
        val restored = mutableListOf<String>()
        for (name in BACKED_UP) {
            val values = settings[name] ?: continue
            // A file with no values is skipped, so it neither creates an empty file nor adds a
            // description line.
            if (values.isEmpty()) continue
            var clearedEstimateChoice = false
            val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            prefs.edit().apply {
                for ((key, entry) in values) {
                    val v = entry.value
                    when (entry.type) {
                        T_BOOL -> (v as? Boolean)?.let { putBoolean(key, it) }
                        // Numbers are widened or narrowed here because a decoded backup may hold
                        // any numeric kind, e.g. a Long 5 or a Double 5.0 for an int setting; a
                        // value of the wrong kind is dropped, not written.
                        T_INT -> (v as? Number)?.let { putInt(key, it.toInt()) }
                        T_LONG -> (v as? Number)?.let { putLong(key, it.toLong()) }
                        T_FLOAT -> (v as? Number)?.let { putFloat(key, it.toFloat()) }
                        T_STRING -> (v as? String)?.let { putString(key, it) }
                    }
                }
                // Some restored pay settings invalidate the saved estimate choice.
                if (name == "tipper_prop22" &&
                    Prop22Settings.restoreClearsEstimateChoice(values.keys)
                ) {
                    // Checked before remove() because the edit is not yet committed, so this
                    // reflects the stored choice; it lets the description say the choice was
                    // actually cleared rather than merely absent.
                    clearedEstimateChoice = prefs.contains("estimateEnabled")
                    remove("estimateEnabled")
                }
                // Writes the whole file's changes in one asynchronous commit, including the
                // estimate removal.
                apply()
            }
            // Files whose description is null, such as tipper_uber, are restored but not reported.
            describe(name, values, clearedEstimateChoice)?.let(restored::add)
        }
        return restored
    }

    /** A short plain-English line for one restored file, or null if none applies. */
    private fun describe(
        name: String,
        values: Map<String, Entry>,
        clearedEstimateChoice: Boolean = false,
    ): String? = when (name) {
        "tipper_prop22" -> {
            // A missing or non-boolean flag reads as off, so the line always starts with an on/off
            // label.
            val enabled = values["enabled"]?.value as? Boolean ?: false
            val wage = (values["minWageCents"]?.value as? Number)?.toInt()
            val perMile = (values["perMileCents"]?.value as? Number)?.toInt()
            // Lowercased so the label reads mid-sentence; Locale.ROOT keeps it independent of the
            // device language.
            val parts = mutableListOf(onOffLabel("Pay per hour".lowercase(Locale.ROOT), enabled))
            val estimateEnabled = values["estimateEnabled"]?.value as? Boolean
            Prop22Settings.restoredEstimateBit(
                estimateEnabled,
                payPerHourOn = enabled,
                clearedAChoice = clearedEstimateChoice,
            )?.let { parts += it }
            // When both are present they are joined, e.g. "local minimum wage $16.00/hr and Prop
            // 22 per-mile rate $0.34/mi".
            if (wage != null || perMile != null) {
                parts += listOfNotNull(
                    wage?.let { "local minimum wage ${Money.formatCents(it)}/hr" },
                    perMile?.let { "Prop 22 per-mile rate ${Money.formatCents(it)}/mi" },
                ).joinToString(" and ")
            }
            // Parts are comma-joined, e.g. "pay per hour on, local minimum wage $16.00/hr".
            parts.joinToString(", ")
        }
        "tipper_uber" -> null
        "tipper_notipper_alert" -> onOff(values, "Pop-up info".lowercase(Locale.ROOT))
        "tipper_diagnostics" -> onOff(values, "diagnostics")
        "tipper_insights_layout" -> "your card order"
        "tipper_watermark" -> "photo watermark"
        "tipper_wait_notif" ->
            onOff(values, "wait timer")
        "tipper_delivery_notif" ->
            onOff(values, "delivery timer")
        else -> null
    }

    /**
     * Only a stored boolean true counts as on; a missing or non-boolean value reads as off.
     */
    private fun onOff(values: Map<String, Entry>, label: String): String =
        onOffLabel(label, values["enabled"]?.value == true)

    private fun onOffLabel(label: String, enabled: Boolean): String =
        "$label ${if (enabled) "on" else "off"}"
}
