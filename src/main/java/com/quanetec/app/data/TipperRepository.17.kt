package com.quanetec.app.data

import com.quanetec.app.capture.EarningsOffer
import com.quanetec.app.capture.StoreName
import com.quanetec.app.capture.StoreTip
import java.util.Locale
import kotlinx.coroutines.flow.Flow

@Suppress("TooManyFunctions")
class TipperRepository(
    private val dao: TipperDao,
    private val geocoder: AddressGeocoder,
) {

    // ── Seen offers ─────────────────────────────────────────────────────

    fun seenOffersSince(since: Long): Flow<List<SeenOffer>> =
        dao.seenOffersSince(since)

    /** How many offers have been seen since `since`. */
    fun seenOfferCount(since: Long): Flow<Int> = dao.seenOfferCount(since)

    /** Log one on-screen offer as seen. */
    suspend fun recordSeenOffer(
        street: String,
        storeName: String?,
        payCents: Int?,
        miles: Double?,
        seenAt: Long,
    ) {
        dao.recordSeenOffer(
            SeenOffer(
                rawAddress = street,
                normalizedAddress = normalize(street),
                storeName = storeName,
                dashPayCents = payCents,
                distanceMiles = miles,
                seenAt = seenAt,
            ),
        )
    }

    // ── Geocoding ────────────────────────────────────────────────────────

    /**
     * Give every address row that still lacks coordinates a lat/lng from the
     * geocoder. Returns how many rows were resolved this pass.
     */
    suspend fun geocodeMissingAddresses(): Int {
        var resolved = 0
        for (row in dao.addressesMissingCoords()) {
            // Units are stripped and spaces collapsed before lookup; e.g. "12 Oak St Apt 4B" is
            // queried as "12 Oak St".
            val query = row.displayAddress
                .replace(UNIT_IN_ADDRESS, " ") // drop in-address unit descriptors
                .replace(Regex("\\s+"), " ")
                .trim()
            // Only the first geocoder hit is used; a hit missing either coordinate leaves the row
            // unresolved so a later pass can retry it.
            val hit = geocoder.lookup(query).firstOrNull()
            if (hit?.latitude != null && hit.longitude != null) {
                dao.updateAddressCoords(row.id, hit.latitude, hit.longitude)
                resolved++
            }
        }
        return resolved
    }

    private fun normalize(raw: String): String = normalizeAddress(raw)

    companion object {
        // Matches an in-address unit descriptor, e.g. "Apt 12", "Unit 4", "Ste 200",
        // "#302", "Suite B". The unit value must start with a digit or "#", or be a
        // single letter — so a street named "Apt Lane" or "Unit Drive" is not eaten.
        @Suppress("MaxLineLength")
        private val UNIT_IN_ADDRESS =
            Regex("""\s+(?:(?:apt|unit|ste|suite|apartment)\.?\s+(?:#?\d\S*|[A-Za-z])|#\d\S*)\b""", RegexOption.IGNORE_CASE)

        /** Lower-case and collapse runs of non-alphanumerics to single spaces. */
        fun cleanAddressChars(raw: String): String =
            raw.lowercase(Locale.getDefault())
                .replace(Regex("[^a-z0-9]+"), " ")
                .trim()
                .replace(Regex("\\s+"), " ")

        /** `"123 Main St, Chicago, IL"` → `"123 main st chicago il"`. */
        fun normalizeAddress(raw: String): String {
            // Country suffixes are removed after cleaning, so "…, USA" has already become " usa";
            // only one of the two suffixes is dropped per call.
            val cleaned = cleanAddressChars(raw)
            // Drop a trailing country name.
            return cleaned
                .removeSuffix(" united states")
                .removeSuffix(" usa")
        }

        /**
         * Whether two store names are the same store: a strict [StoreName.matches],
         * or otherwise the same non-blank first two words of their store keys.
         */
        fun storeMatches(a: String, b: String): Boolean {
            if (StoreName.matches(a, b)) return true
            val headA = storeMatchesHead(a)
            // The blank check keeps two names whose keys are empty from matching each other.
            return headA.isNotBlank() && headA == storeMatchesHead(b)
        }

        // Keys with fewer than two words yield the whole key.
        private fun storeMatchesHead(s: String): String =
            StoreName.key(s).split(" ").take(2).joinToString(" ")

        /**
         * The indexes of lines that share a store with at least one other line
         * while that store's lines pay different amounts.
         */
        fun contestedSameStoreLines(lines: List<Pair<String, Int>>): Set<Int> {
            val out = mutableListOf<Int>()
            for (i in lines.indices) {
                val same = lines.filter { storeMatches(it.first, lines[i].first) }
                // The line itself is in `same`, so size >= 2 needs at least one other matching
                // line; one store with equal pay on every line is not contested.
                if (same.size >= 2 && same.map { it.second }.distinct().size > 1) out.add(i)
            }
            // Each index is added at most once, so the set only drops order.
            return out.toSet()
        }

        /**
         * Pairs each tip, in order, with the first capture of a matching store
         * that no earlier tip took; null where none is left.
         */
        fun pairStackTips(tips: List<StoreTip>, ordered: List<PendingCapture>): List<PendingCapture?> {
            val used = HashSet<Long>()
            return tips.map { tip ->
                val capture = ordered.firstOrNull { it.id !in used && storeMatches(it.storeKey, tip.storeName) }
                if (capture != null) used.add(capture.id)
                capture
            }
        }

        /** Whether a header names two or more stores that all match the first. */
        fun isSameStoreHeader(header: String): Boolean {
            val stores = combinedHeaderStores(header)
            return stores.size >= 2 && stores.all { storeMatches(it, stores.first()) }
        }

        /**
         * How much an offer reading carries: 2 with two or more store tips, 1
         * with a DoorDash pay or customer tip amount, else 0.
         */
        fun readingDepth(offer: EarningsOffer): Int = when {
            // Two or more store tips outrank pay and tip amounts, so such a reading is 2 whatever
            // else it carries.
            offer.storeTips.size >= 2 -> 2
            offer.doorDashPayCents != null || offer.customerTipCents != null -> 1
            else -> 0
        }

        /**
         * Splits a header on commas outside parentheses, so a parenthesized
         * branch ("Jersey Mike's (NW Roseville)") stays one part.
         */
        private fun splitTopLevel(key: String): List<String> {
            val out = mutableListOf<String>()
            val cur = StringBuilder()
            var depth = 0
            for (ch in key) when {
                ch == '(' -> { depth++; cur.append(ch) }
                // A stray ')' never drives depth below zero, so later commas still split normally.
                ch == ')' -> { if (depth > 0) depth--; cur.append(ch) }
                ch == ',' && depth == 0 -> { out.add(cur.toString()); cur.clear() }
                else -> cur.append(ch)
            }
            // The last part is added even when empty, so a trailing comma yields a blank part;
            // callers drop blanks after normalizing.
            out.add(cur.toString())
            return out
        }

        /** The non-blank, normalized store parts of a combined header. */
        fun combinedHeaderStores(header: String): List<String> =
            splitTopLevel(header).map { StoreName.normalize(it.trim()) }.filter { it.isNotBlank() }

        /** Whether a header names two or more store parts. */
        fun isCombinedHeader(header: String): Boolean =
            combinedHeaderStores(header).size >= 2

        /** Whether two or more store tips all share one store key. */
        fun sameStoreMultiOrder(tips: List<StoreTip>): Boolean =
            tips.size >= 2 && tips.map { StoreName.key(it.storeName) }.distinct().size == 1

        /**
         * Elimination history for one store: the sibling rows plus the recent rows
         * of that store, each row once by id, as pay lines with index -1 holding
         * the tip and the base plus peak pay. Rows without a tip are skipped.
         */
        fun eliminationHistory(
            storeKey: String,
            siblings: List<TipEntry>,
            recentRows: List<TipEntry>,
        ): List<PayLine> {
            // A null store name is compared as an empty string rather than skipped.
            val sameStore = recentRows.filter { storeMatches(it.storeName ?: "", storeKey) }
            // Siblings come first, so when a row appears in both lists the sibling copy is kept; a
            // missing base or peak counts as 0, e.g. base 500 and null peak give 500.
            return (siblings + sameStore).distinctBy { it.id }.mapNotNull { entry ->
                entry.tipAmountCents?.let { tip ->
                    PayLine(-1, tip, (entry.baseCents ?: 0) + (entry.peakCents ?: 0))
                }
            }
        }

        /**
         * Picks a line by elimination: each history line claims the single
         * unclaimed line with the same tip and non-tip pay; the one line left
         * over is the answer. Null whenever anything is ambiguous.
         */
        fun resolveByElimination(lines: List<PayLine>, history: List<PayLine>): Int? {
            // A lone line is returned even with no history and even if a history line would claim
            // it, so one line never yields null.
            if (lines.size == 1) return lines[0].index // a lone line is the answer
            val claimed = mutableSetOf<Int>()
            for (h in history) {
                val twins = lines.filter {
                    it.index !in claimed && it.tipCents == h.tipCents &&
                        it.nonTipCents == h.nonTipCents
                }
                // A history line matching zero or several unclaimed lines claims nothing; guessing
                // among equal twins could eliminate the wrong one and leave a wrong answer.
                if (twins.size == 1) claimed.add(twins[0].index)
            }
            // Two or more left over, or none (every line claimed), gives null rather than a pick.
            val remaining = lines.filter { it.index !in claimed }
            return remaining.singleOrNull()?.index
        }

        /**
         * Checks a shown tip against the recorded entry for the same store:
         * NoMatch with no entry, Ambiguous with several, UnknownTip when the
         * entry has no tip, else Agrees or Differs.
         */
        fun recordedTipChange(store: String, shownCents: Int, history: List<TipEntry>): RecordedTipLook {
            val sameStore = history.filter { storeMatches(it.storeName ?: "", store) }
            if (sameStore.isEmpty()) return RecordedTipLook.NoMatch
            // Several same-store rows are reported with their count instead of picking one, since
            // the shown tip can't be tied to a single row.
            if (sameStore.size > 1) return RecordedTipLook.Ambiguous(sameStore.size)
            val entry = sameStore.single()
            // A same-store row with no tip gives UnknownTip rather than Differs.
            val recorded = entry.tipAmountCents ?: return RecordedTipLook.UnknownTip
            return if (shownCents == recorded) RecordedTipLook.Agrees else RecordedTipLook.Differs(entry, recorded)
        }

        /**
         * Why a line's tip change can't be attributed to a recorded row, or
         * null when it can.
         */
        fun tipChangeBlock(
            line: EarningsOffer,
            row: com.quanetec.app.data.TipEntry,
            lines: List<EarningsOffer>,
        ): String? = when {
            com.quanetec.app.data.ReturnPay.isReturnNote(row.note) -> "return_order"
            lines.count {
                storeMatches(StoreName.normalize(it.storeTitle), StoreName.normalize(line.storeTitle))
            } > 1 -> "same_store_lines"
            // Order matters: return notes and duplicate store lines are reported before any pay
            // check, so the reason given is the most basic one.
            row.baseCents == null || row.peakCents == null -> "recorded_pay_unknown"
            line.totalCents == null || line.customerTipCents == null -> "line_pay_unknown"
            // Both sides are known non-null here because the earlier branches return first; e.g.
            // total 1250 minus tip 400 is 850, which must equal base 600 plus peak 250.
            line.totalCents - line.customerTipCents != row.baseCents + row.peakCents -> "pay_differs"
            else -> null
        }

        /** The only candidate, or null when there are none or several. */
        fun soleMatch(candidates: List<PendingCapture>): PendingCapture? = candidates.singleOrNull()
    }
}
