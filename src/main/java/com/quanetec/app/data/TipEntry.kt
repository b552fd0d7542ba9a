/*
 * Records one tip for a row of the Address table. The cascading foreign key deletes these entries
 * together with their address, and addressId and offerGroupId are indexed for lookups.
 */
package com.quanetec.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tip_entries",
    foreignKeys = [
        ForeignKey(
            entity = Address::class,
            parentColumns = ["id"],
            childColumns = ["addressId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("addressId"), Index("offerGroupId")],
)
/**
 * tipped and tipAmountCents may be null, so an entry can exist before its outcome is known. The
 * column default fills platform for rows written without it, such as existing rows gaining the
 * column.
 */
data class TipEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val addressId: Long,
    val timestamp: Long,
    val tipped: Boolean?,
    val tipAmountCents: Int?,
    val note: String? = null,
    val miles: Double? = null,
    val baseCents: Int? = null,
    val peakCents: Int? = null,
    val storeName: String? = null,
    val offerGroupId: Long? = null,
    val customerName: String? = null,
    /** Platform raw name; defaults to doordash. */
    @ColumnInfo(defaultValue = "'doordash'") val platform: String = "doordash",
)
