package com.quanetec.app.capture

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Hook for extra page captures; currently it reads nothing and writes
 * nothing.
 */
object CaptureExtras {

    /** A captured page, identified by its signature. */
    class Frame private constructor(val signature: Int)

    /**
     * This always returns null, so callers never get a Frame. The private constructor means no
     * Frame can be created outside this class.
     */
    fun read(root: AccessibilityNodeInfo, event: AccessibilityEvent): Frame? = null

    /**
     * This does nothing, whatever frame or context is passed.
     */
    fun write(context: Context, frame: Frame, className: String?, pkg: String) {}
}
