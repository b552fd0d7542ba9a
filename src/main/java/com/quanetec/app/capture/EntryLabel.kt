package com.quanetec.app.capture

/**
 * Renders one entry with a leading space, so joined entries read " a=2 b=1".
 */
private val EntryLabel = { e: Map.Entry<String, Int> -> " ${e.key}=${e.value}" }
