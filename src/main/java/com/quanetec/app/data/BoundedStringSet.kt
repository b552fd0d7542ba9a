package com.quanetec.app.data

/**
 * A [LinkedHashSet] with a hard cap: when it has reached [max] entries it is
 * cleared on the next add, so it can never grow without bound.
 */
internal class BoundedStringSet(private val max: Int = 64) : LinkedHashSet<String>() {
    override fun add(element: String): Boolean {
        // Clearing at the cap drops every earlier entry, not just the oldest; with max 64 the 65th
        // add leaves one entry.
        if (size >= max) clear()
        return super.add(element)
    }
}
