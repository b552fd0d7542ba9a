package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A stack address the driver has seen. Keyed by [normalizedAddress] so differently written forms
 * of the same stop dedupe; [displayAddress] keeps a readable label.
 */
@Entity(
    tableName = "seen_offers",
    indices = [Index("normalizedAddress", unique = true)],
)
/**
 * The unique index on normalizedAddress means a second insert of the same normalized stop
 * conflicts instead of adding a row.
 */
data class SeenOffer(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val displayAddress: String,
    val normalizedAddress: String,
    val storeName: String? = null,
    val payCents: Int? = null,
    val miles: Double? = null,
    val seenAt: Long,
) {
    /**
     * Entries older than thirty days, 2,592,000,000 ms, stop counting as new; MAX_KEPT caps the
     * table at 25 rows.
     */
    companion object {
        /** A stop seen this long ago is no longer "new" (30 days). */
        const val RETENTION_MS: Long = 30L * 24 * 60 * 60 * 1000

        /** Hard cap on retained rows. */
        const val MAX_KEPT: Int = 25
    }
}
