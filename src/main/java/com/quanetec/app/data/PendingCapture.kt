package com.quanetec.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Statuses, reasons and platform are stored as plain strings, so a renamed constant no longer
 * matches rows already saved with the old value.
 */
@Entity(tableName = "pending_captures")
data class PendingCapture(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val capturedAt: Long,
    val storeKey: String,          // normalized name
    val storeLabel: String,        // display name
    val customerName: String?,
    val displayAddress: String,
    val tipCents: Int? = null,     // null while awaiting tip
    val baseCents: Int? = null,    // base tip component
    val peakCents: Int? = null,    // peak tip component
    val totalCents: Int? = null,
    val tipMatchedAt: Long? = null,
    val status: String = STATUS_AWAITING_TIP,
    /** Combined-offer group this capture is part of. Null = standalone capture. */
    val offerGroupId: Long? = null,
    /** How many orders the offer stacks. */
    val offerOrderCount: Int? = null,
    /** Why this capture can never match a tip row; one of the UNMATCHED_ constants, or null. */
    val unmatchedReason: String? = null,
    @ColumnInfo(defaultValue = "'doordash'") val platform: String = Platform.DOORDASH,
    /** Trip distance in miles, or null when unknown. */
    val miles: Double? = null
) {
    /**
     * Each status is meant to hold only one of the STATUS_ constants below; the default for a new
     * capture is STATUS_AWAITING_TIP.
     */
    companion object {
        const val STATUS_AWAITING_TIP = "awaiting_tip"
        const val STATUS_READY = "ready"
        const val STATUS_RETURN_REVIEW = "return_review"

        /** Paid out through the offer's combined header rather than a tip row of its own. */
        const val UNMATCHED_COMBINED_HEADER = "combined_header"

        /** The order was returned to the store. */
        const val UNMATCHED_RETURN_TO_STORE = "return_to_store"

        /** One of two same-store orders stacked in the offer. */
        const val UNMATCHED_SAME_STORE_STACK = "same_store_stack"
    }
}
