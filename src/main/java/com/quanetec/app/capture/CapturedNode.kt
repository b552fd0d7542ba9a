/*
 * Pairs a captured node's view id with its text; either may be null.
 */
package com.quanetec.app.capture

data class CapturedNode(
    val viewId: String?,
    val text: String?,
)
