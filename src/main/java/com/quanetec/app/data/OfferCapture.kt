package com.quanetec.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on assignmentId allows at most one row per assignment, so inserting a second
 * capture with an existing assignmentId is a constraint conflict settled by the insert's conflict
 * strategy.
 */
@Entity(tableName = "offer_captures", indices = [Index(value = ["assignmentId"], unique = true)])
data class OfferCapture(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val capturedAt: Long,
    val assignmentId: String,
    val platinum: Boolean,
    val payCents: Int? = null,
    val miles: Double? = null,
    val storeName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val speedMps: Double? = null,
    val deliverByAt: Long? = null,
    val deliverByText: String? = null,
    val totalWillBeHigher: Boolean? = null,
    val pickupStoreCount: Int? = null,
    @ColumnInfo(defaultValue = "'doordash'") val platform: String = "doordash",
)
