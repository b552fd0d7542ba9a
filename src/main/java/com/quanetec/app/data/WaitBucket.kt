/*
 * Immutable value giving a bucket number, its sample count and average wait seconds.
 */
package com.quanetec.app.data

data class WaitBucket(val bucket: Int, val samples: Int, val avgWaitSec: Double)
