/*
 * Pulls the where-to-wait view out of an untyped payload.
 */
@file:JvmName("WhereToWaitViewModelKt")

package com.quanetec.app.ui.map

import com.quanetec.app.ui.insights.ExtrasPayload
import com.quanetec.app.ui.insights.WhereToWaitView

/**
 * Null or non-ExtrasPayload input gives null.
 */
fun boardOf(payload: Any?): WhereToWaitView? = (payload as? ExtrasPayload)?.whereToWait
