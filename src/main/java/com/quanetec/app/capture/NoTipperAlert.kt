package com.quanetec.app.capture

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/**
 * The "Pop-up info" banner drawn over the Dasher app (needs "Appear on top"). One banner at a
 * time: a new one replaces the live one unless the live one is more urgent.
 */
object NoTipperAlert {
    enum class Position(val gravity: Int) { TOP(Gravity.TOP) }

    private const val PREFS = "tipper_notipper_alert"
    private const val KEY_ENABLED = "enabled"
    private const val SHOW_MS = 10_000L
    private val main = Handler(Looper.getMainLooper())
    private var live: View? = null
    private var liveUrgency = -1

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, on: Boolean) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply()

    fun show(
        context: Context, title: String, text: String, position: Position, urgencyOrdinal: Int,
        onPosted: () -> Unit, onSuppressed: () -> Unit,
    ) {
        main.post {
            if (live != null && liveUrgency > urgencyOrdinal) return@post onSuppressed()
            if (!Settings.canDrawOverlays(context)) return@post
            dismiss(context)
            val view = TextView(context).apply {
                this.text = "$title\n$text"
                setTextColor(Color.WHITE)
                setBackgroundColor(0xEE202020.toInt())
                setPadding(32, 24, 32, 24)
                setOnClickListener { dismiss(context) }
            }
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
            ).apply { gravity = position.gravity }
            windows(context).addView(view, params)
            live = view; liveUrgency = urgencyOrdinal
            main.postDelayed({ if (live === view) dismiss(context) }, SHOW_MS)
            onPosted()
        }
    }

    private fun dismiss(context: Context) {
        live?.let { runCatching { windows(context).removeView(it) } }
        live = null; liveUrgency = -1
    }

    private fun windows(context: Context) = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
}
