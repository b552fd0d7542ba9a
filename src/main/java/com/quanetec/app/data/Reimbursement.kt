package com.quanetec.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One Instacart reimbursement that hit your bank on a given day, keyed by the calendar day it
 * landed (`YYYY-MM-DD`).
 */
@Entity(tableName = "reimbursements", indices = [Index(value = ["date"], unique = true)])
data class Reimbursement(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,            // YYYY-MM-DD — day it landed
    val amountCents: Int,        // total reimbursement that landed that day
    val capturedAt: Long,
    val confirmedAt: Long? = null, // null until confirmed
)
