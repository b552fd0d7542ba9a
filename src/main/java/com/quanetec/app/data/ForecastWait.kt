/*
 * Immutable value holding an hour's average wait in seconds and its sample count.
 */
package com.quanetec.app.data

data class ForecastWait(val hour: Int, val avgWaitSec: Double, val samples: Int)
