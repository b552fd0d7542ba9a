package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A remembered delivery address, kept with both its display form and a normalized form. */
@Entity(tableName = "addresses", indices = [Index(value = ["normalizedAddress"], unique = true)])
data class Address(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val displayAddress: String,
    val normalizedAddress: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val note: String? = null,
    val tags: String? = null,
    // User-tagged "warn me whenever an offer comes to this address" — a manual flag,
    // separate from tip history.
    val warnOnOffer: Boolean = false,
)
