package com.quanetec.app.data

import java.util.Calendar
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart

/**
 * A clock that emits the current time when collection starts, on each [onResume], and once every
 * local hour. Consecutive values falling in the same local hour are dropped.
 */
object AppClock {
    // No replay, one buffered slot with DROP_OLDEST: tryEmit never suspends and back-to-back
    // resumes may coalesce.
    private val resumes = MutableSharedFlow<Unit>(0, 1, BufferOverflow.DROP_OLDEST)

    fun onResume() {
        // Called from any thread without suspending; when the single slot is full the older resume
        // is dropped.
        resumes.tryEmit(Unit)
    }

    fun ticks(now: () -> Long = System::currentTimeMillis): Flow<Long> = merge(
        resumes.map { now() },
        hourly(now)
    ).onStart { emit(now()) } // emit once immediately on collection
        .distinctUntilChangedBy(::localHourKey)

    private fun hourly(now: () -> Long): Flow<Long> = flow {
        while (true) {
            // Recomputed each loop, so a device sleep or clock change only shifts the next wake;
            // the hourly flow never drifts over time.
            delay(msUntilNextLocalHour(now()) + 1_000) // +1s: land inside the new hour bucket
            emit(now())
        }
    }

    /**
     * Key is year*1_000_000 + dayOfYear*100 + hour, e.g. 2nd day, 14:00 gives Y*1_000_000 + 214;
     * day of year stays below 1_000_0 and hour below 100, so keys never collide.
     */
    fun localHourKey(epochMs: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = epochMs
        return cal.get(Calendar.YEAR) * 1_000_000L +
            cal.get(Calendar.DAY_OF_YEAR) * 100L +
            cal.get(Calendar.HOUR_OF_DAY)
    }

    /** Milliseconds until the next local hour boundary, at least 1. */
    fun msUntilNextLocalHour(epochMs: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = epochMs
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.add(Calendar.HOUR_OF_DAY, 1)
        // The floor of 1 keeps delay positive if the calendar lands on or before epochMs.
        return (cal.timeInMillis - epochMs).coerceAtLeast(1)
    }
}
