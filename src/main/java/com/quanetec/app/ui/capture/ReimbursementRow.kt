package com.quanetec.app.ui.capture

import com.quanetec.app.data.Reimbursement

/**
 * A [Reimbursement] as the page shows it: the row, plus whether it falls in the dasher's current pay week.
 */
data class ReimbursementRow(val row: Reimbursement, val inThisWeek: Boolean)
