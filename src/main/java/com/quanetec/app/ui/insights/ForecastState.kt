/*
 * Declares four forecast states as enum constants: NONE, THIN, FLAT, READY.
 */
package com.quanetec.app.ui.insights

enum class ForecastState { NONE, THIN, FLAT, READY }
