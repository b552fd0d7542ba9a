package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One candidate amount rendered for an offer group, in on-screen order ([renderOrder]).
 * [assignedPendingId] links the candidate to a matched pending trip; null means no match.
 */
@Entity(
    tableName = "offer_tip_candidates",
    foreignKeys = [
        ForeignKey(
            entity = OfferTipReading::class,
            parentColumns = ["offerGroupId"],
            childColumns = ["offerGroupId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("offerGroupId")],
)
data class OfferTipCandidate(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val offerGroupId: Long,
    val renderOrder: Int,
    val amountCents: Int,
    val assignedPendingId: Long? = null,
)
