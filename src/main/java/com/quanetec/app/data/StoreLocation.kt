/*
 * Stores one row per store at a street address, kept unique on the pair of store key and address
 * key, with optional coordinates and a sighting window and count. identityOf turns raw name and
 * address text into that pair, or null when either half cannot be formed. mergedWith folds a later
 * sighting into an existing row. Coordinates marked observed survive every later merge, while
 * address text is chosen by richerAddress.
 */
package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.quanetec.app.capture.StoreName
import java.util.Locale

@Entity(
    tableName = "store_locations",
    indices = [Index(value = ["storeKey", "addressKey"], unique = true), Index("storeKey")],
)
data class StoreLocation(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val storeKey: String,
    val addressKey: String,
    val storeName: String,
    val displayAddress: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationSource: String? = null,
    val firstSeenAt: Long,
    val lastSeenAt: Long,
    val observations: Int = 1,
) {
    val isLocated: Boolean get() = latitude != null && longitude != null

    /**
     * Coordinates from another source, or with a null source, do not count as measured, even when
     * both are present.
     */
    val isMeasured: Boolean get() = isLocated && locationSource == SOURCE_OBSERVED

    fun mergedWith(
        storeName: String,
        address: String,
        observedAt: Long,
        latitude: Double?,
        longitude: Double?,
    ): StoreLocation {
        // Incoming coordinates win only if both are present and the stored ones are not already
        // observed, so a geocoded or sourceless row is upgraded once and then frozen.
        val trustIncoming = latitude != null && longitude != null &&
            locationSource != SOURCE_OBSERVED
        return copy(
            storeName = StoreName.normalize(storeName).ifBlank { this.storeName },
            displayAddress = richerAddress(displayAddress, address),
            latitude = if (trustIncoming) latitude else this.latitude,
            longitude = if (trustIncoming) longitude else this.longitude,
            locationSource = if (trustIncoming) SOURCE_OBSERVED else locationSource,
            firstSeenAt = minOf(firstSeenAt, observedAt),
            lastSeenAt = maxOf(lastSeenAt, observedAt),
            observations = observations + 1,
        )
    }

    companion object {
        const val SOURCE_OBSERVED = "observed"

        const val SOURCE_GEOCODED = "geocoded"

        fun looksLikeAddress(raw: String): Boolean = STREET_SHAPE.matches(raw.trim())

        // House number plus the street word, skipping a leading directional
        // unless it is itself the street name.
        fun addressKeyOf(raw: String): String? {
            if (!looksLikeAddress(raw)) return null
            // Example: "123 N. Main St" becomes tokens 123, n, main, st; "n" is a directional and
            // "main" is not a street type, so the key is "123 main".
            val cleaned = raw.lowercase(Locale.US)
                .replace(Regex("[^a-z0-9]+"), " ")
                .trim()
                .split(" ")
                .filter { it.isNotEmpty() }
            // Input such as "12 #" matches STREET_SHAPE but leaves only the number token, so it
            // gets no key.
            if (cleaned.size < 2) return null
            val number = cleaned.first()
            val afterNumber = cleaned.drop(1)
            // With a single word after the number there is no second token, so it counts as the
            // street. In "100 N St" the second token "st" is a street type, so "n" is the street
            // and becomes "100 north".
            val directionalHere = afterNumber
                .getOrNull(1)
                ?.let { afterNumber.first() in DIRECTIONALS && it !in STREET_TYPES }
                ?: false
            val street = if (directionalHere) afterNumber[1] else afterNumber.first()
            val canonical = COMPASS_CANONICAL[street] ?: street
            return "$number $canonical"
        }

        /**
         * Returns null when the store key is blank or the address lacks the leading-number shape.
         */
        fun identityOf(storeName: String, address: String): Pair<String, String>? {
            val key = StoreName.key(storeName)
            if (key.isBlank()) return null
            val addressKey = addressKeyOf(address) ?: return null
            return key to addressKey
        }

        /**
         * Bracket balance decides first. When both sides are balanced, or neither is, the longer
         * text wins and a tie keeps the existing text, so "5 Elm St (rear" loses to the shorter "5
         * Elm St".
         */
        fun richerAddress(existing: String, incoming: String): String {
            val old = existing.trim()
            val new = incoming.trim()
            val oldBalanced = old.isCleanlyPunctuated()
            val newBalanced = new.isCleanlyPunctuated()
            if (oldBalanced != newBalanced) return if (oldBalanced) old else new
            return if (new.length > old.length) new else old
        }

        /**
         * Only counts are compared, so ")(" passes as balanced.
         */
        private fun String.isCleanlyPunctuated(): Boolean =
            count { it == '(' } == count { it == ')' } &&
                count { it == '[' } == count { it == ']' }

        /**
         * Requires digits, whitespace, then any non-space character; callers trim before matching.
         */
        private val STREET_SHAPE = Regex("^\\d+\\s+\\S.*")
        private val DIRECTIONALS = setOf(
            "n", "s", "e", "w", "ne", "nw", "se", "sw",
            "north", "south", "east", "west", "northeast", "northwest", "southeast", "southwest",
        )
        private val COMPASS_CANONICAL = mapOf(
            "n" to "north", "s" to "south", "e" to "east", "w" to "west",
            "ne" to "northeast", "nw" to "northwest", "se" to "southeast", "sw" to "southwest",
        )
        private val STREET_TYPES = setOf(
            "st", "street", "rd", "road", "ave", "avenue", "blvd", "boulevard", "dr", "drive",
            "ln", "lane", "way", "ct", "court", "pl", "place", "pkwy", "parkway",
            "hwy", "highway", "cir", "circle", "ter", "terrace", "trl", "trail",
            "loop", "sq", "square",
        )
    }
}
