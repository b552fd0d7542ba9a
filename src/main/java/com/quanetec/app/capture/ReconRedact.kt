package com.quanetec.app.capture

/**
 * Redaction for the recon capture log. On any frame that reads as an ID check,
 * every non-empty text node's content is replaced by its shape (length and
 * character kinds) before the frame is logged. A node whose text carries a
 * payment-card-shaped digit run is redacted the same way, on its own, while the
 * rest of that frame stays readable.
 *
 * Pure and deterministic.
 */
object ReconRedact {

    /**
     * Exact (trimmed, lowercased) ID-screen texts. Kept exact, never substring,
     * so a longer text that merely contains them does not mark a frame.
     */
    private val EXACT_MARKERS = setOf("can't verify", "can’t verify", "cannot verify")

    /** Case-insensitive substring markers of an ID-check or signature screen. */
    private val ID_MARKERS = listOf(
        "scan id", "scan the id",
        "scan the front", "scan the back", "scan their id", "verify id",
        "verify the id", "verify age", "can't verify id", "can\u2019t verify id",
        "cannot verify id", "date of birth", "birth date", "birthdate",
        "id number", "license number", "licence number",
        "driver's license", "driver\u2019s license",
        "customer signature", "recipient signature", "recipient's signature",
        "recipient\u2019s signature", "sign here",
        "customer's id", "customer\u2019s id", "customer's identity", "customer\u2019s identity",
        "verify their identity",
        "customer's signature", "customer\u2019s signature",
    )

    /** View ids that mark an ID-verification screen: the prefix, or one of the set. */
    private const val ID_VIEW_PREFIX = "verify_id_"
    private val ID_VIEWS = setOf("id_type_selector", "scan_hint_text", "issue_with_verification")

    /** A standalone word "dob", in any case. */
    private val DOB = Regex("\\bdob\\b", RegexOption.IGNORE_CASE)

    /**
     * A card-number-shaped digit run: 13–19 digits, optionally separated by single
     * spaces/hyphens, on a digit boundary (so a longer digit string never matches
     * a window of itself).
     */
    private val CARD_RUN = Regex("(?<!\\d)(?:\\d[ -]?){12,18}\\d(?!\\d)")

    /**
     * True when the frame reads as an ID-verification screen: a node with an ID
     * view id, or a node text carrying a marker, an exact marker, or "dob".
     */
    fun isIdCheckFrame(nodes: List<CapturedNode>): Boolean =
        nodes.any { it.viewId in ID_VIEWS || it.viewId?.startsWith(ID_VIEW_PREFIX) == true } ||
            nodes.any { node ->
                val text = node.text ?: return@any false
                // Marker matching uses the lowercased text, while DOB runs on the original text
                // because its regex already ignores case.
                val t = text.lowercase()
                // Substring markers match anywhere in the text. Exact markers match only the whole
                // trimmed text, so "can't verify" inside a longer sentence marks nothing, though
                // "can't verify id" still matches as a substring.
                ID_MARKERS.any { it in t } || t.trim() in EXACT_MARKERS || DOB.containsMatchIn(text)
            }

    /** Does this one node's text carry a payment-card digit run? Text starting
     *  with "Order number" is exempt. */
    fun hasCardNumber(text: String): Boolean =
        !text.trimStart().startsWith("Order number", ignoreCase = true) &&
            CARD_RUN.containsMatchIn(text)

    /**
     * The frame as it should be LOGGED: on an ID-check frame every non-empty text
     * is replaced by its shape; otherwise only the texts carrying a card-number
     * digit run are. Returns [nodes] unchanged when nothing needs redacting.
     */
    fun forLog(nodes: List<CapturedNode>): List<CapturedNode> {
        // The frame-level ID check takes precedence: when true, every non-empty node is shaped
        // whether or not it holds a card run.
        val idFrame = isIdCheckFrame(nodes)
        val hasCard = nodes.any { it.text?.let(::hasCardNumber) == true }
        // Returning the same list, not a copy, when nothing needs redacting.
        if (!idFrame && !hasCard) return nodes
        // Empty texts and null texts are left as they are; only non-empty texts are shaped.
        return nodes.map { node ->
            node.text?.takeIf { it.isNotEmpty() && (idFrame || hasCardNumber(it)) }
                ?.let { node.copy(text = shapeOf(it)) }
                ?: node
        }
    }

    /** Length + character kinds of `text`, never its content. */
    fun shapeOf(text: String): String {
        // Kinds are listed in a fixed order (letters, digits, symbols), so "4111-1111" gives
        // "digits+symbols". Text of only whitespace gives "spaces"; so would empty text, which
        // forLog never passes here.
        val kinds = buildList {
            if (text.any { it.isLetter() }) add("letters")
            if (text.any { it.isDigit() }) add("digits")
            if (text.any { !it.isLetterOrDigit() && !it.isWhitespace() }) add("symbols")
        }.joinToString("+").ifEmpty { "spaces" }
        // For example, "Hi 42!" gives "[text withheld: 6 chars, letters+digits+symbols]".
        return "[text withheld: ${text.length} chars, $kinds]"
    }
}
