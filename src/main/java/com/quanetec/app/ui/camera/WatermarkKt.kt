@file:JvmName("WatermarkKt")

package com.quanetec.app.ui.camera

/**
 * Split every over-wide line so it fits [maxWidth], keeping lines that already fit. Lines are broken
 * at comma-separated fields first, then at words. Pure beyond [measure], which is injected.
 */
fun wrapToWidth(lines: List<String>, maxWidth: Float, measure: (String) -> Float): List<String> {
    // A block with no usable width is returned unsplit rather than being broken down to single
    // characters.
    if (maxWidth <= 0f) return lines
    return lines.flatMap { line ->
        if (measure(line) <= maxWidth) listOf(line) else breakLine(line, maxWidth, measure)
    }
}

private fun breakLine(line: String, maxWidth: Float, measure: (String) -> Float): List<String> {
    // Blank fields are dropped. A line with commas that all fall at its end can therefore yield a
    // single field and go straight to word wrap.
    val fields = line.commaFields()
    if (fields.size > 1) {
        // A break point between two whole fields: put the first fields on one line and the rest on
        // the next. Otherwise pack the fields greedily; a field too wide on its own is word-wrapped
        // onto lines of its own.
        for (i in 1 until fields.size) {
            val front = fields.subList(0, i).joinToString(" ")
            val back = fields.subList(i, fields.size).joinToString(" ")
            if (measure(front) <= maxWidth && measure(back) <= maxWidth) return listOf(front, back)
        }
        return pack(fields, maxWidth, measure, splitOversized = true) {
            wrapWords(it, maxWidth, measure)
        }
    }
    return wrapWords(line, maxWidth, measure)
}

/** Split on commas, keeping each token's trailing comma, then trim — "a, b," → ["a,", "b,"]. */
private fun String.commaFields(): List<String> = buildList {
    var start = 0
    // Each comma stays attached to the field before it. "12.5, 3.4" gives ["12.5,", "3.4"], which
    // rejoin with a space as the original text.
    for (i in indices) if (this@commaFields[i] == ',') {
        add(substring(start, i + 1).trim()); start = i + 1
    }
    add(substring(start).trim())
}.filter { it.isNotEmpty() }

/** Plain word wrap; a word too wide on its own is split by characters. */
private fun wrapWords(line: String, maxWidth: Float, measure: (String) -> Float): List<String> {
    val words = line.split(' ').filter(String::isNotEmpty)
    return pack(words, maxWidth, measure, splitOversized = false) {
        splitLongWord(it, maxWidth, measure)
    }
}

/**
 * Greedy first-fit wrap that never drops text. An atom too wide on its own is broken by
 * [breakOversized]; with [splitOversized] each of its pieces ends a line, otherwise the last piece
 * stays open so following atoms can join it.
 */
private fun pack(
    atoms: List<String>,
    maxWidth: Float,
    measure: (String) -> Float,
    splitOversized: Boolean,
    breakOversized: (String) -> List<String>,
): List<String> {
    val out = mutableListOf<String>()
    var cur = ""
    for (atom in atoms) {
        // Atoms are joined with a single space, so any original spacing is normalised.
        val cand = if (cur.isEmpty()) atom else "$cur $atom"
        when {
            measure(cand) <= maxWidth -> cur = cand
            else -> {
                if (cur.isNotEmpty()) {
                    out += cur; cur = ""
                }
                when {
                    measure(atom) <= maxWidth -> cur = atom
                    // With field splitting, an oversized field's word-wrapped lines are closed.
                    // The next field always starts a fresh line.
                    splitOversized -> out += breakOversized(atom)
                    else -> {
                        val parts = breakOversized(atom)
                        if (parts.isNotEmpty()) {
                            // With word splitting, the last piece of a long word stays open so the
                            // next word can share its line.
                            out += parts.dropLast(1); cur = parts.last()
                        }
                    }
                }
            }
        }
    }
    if (cur.isNotEmpty()) out += cur
    return out
}

/** Break a single too-wide word across lines, at least one char per piece so a single over-wide
 *  glyph can't stall into an infinite loop. */
private fun splitLongWord(word: String, maxWidth: Float, measure: (String) -> Float): List<String> {
    val pieces = mutableListOf<String>()
    var rest = word
    // A single character is never split further, even if it is wider than maxWidth. That piece is
    // emitted over-wide.
    while (rest.length > 1 && measure(rest) > maxWidth) {
        var cut = rest.length - 1
        // The cut stops at 1, so every piece has at least one character and rest always gets
        // shorter.
        while (cut > 1 && measure(rest.substring(0, cut)) > maxWidth) cut--
        pieces += rest.substring(0, cut)
        rest = rest.substring(cut)
    }
    // The remainder fits, or it is a single character; either way it becomes the last piece.
    pieces += rest
    return pieces
}
