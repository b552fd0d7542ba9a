/*
 * Logs uncaught failures from capture coroutines and leaves a breadcrumb naming the exception
 * class on the capture.
 */
package com.quanetec.app.capture

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Extends AbstractCoroutineContextElement under the CoroutineExceptionHandler key, so it can be
 * added straight into a coroutine context.
 */
internal class CaptureExceptionHandler(private val capture: AccessibilityCapture) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("TipperCapture", "capture coroutine failed", exception)
        // A failing crumb is swallowed so the handler itself never throws.
        runCatching { capture.crumb("capture: coroutine failed (${exception.javaClass.simpleName})") }
    }
}
