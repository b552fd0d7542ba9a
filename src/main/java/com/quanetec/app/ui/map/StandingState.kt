package com.quanetec.app.ui.map

/**
 * How the user's position reads against the wait spot:
 * - [HERE]: at the wait spot.
 * - [ELSEWHERE]: away from it.
 * - [NO_FIX]: no location fix available.
 * - [NO_PERMISSION]: location permission not granted.
 */
internal enum class StandingState { HERE, ELSEWHERE, NO_FIX, NO_PERMISSION }
