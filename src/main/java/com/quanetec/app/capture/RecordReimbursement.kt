package com.quanetec.app.capture

import com.quanetec.app.data.ServiceLocator

/** Records a reimbursement line's amount under [iso]. */
internal suspend fun recordReimbursement(iso: String, line: EarningsOtherLine, now: Long) {
    val repository = ServiceLocator.repository
    // Only the cents amount is stored; the line's label and date text are not passed on.
    repository.recordReimbursement(iso, line.amountCents, now)
}
