package com.quanetec.app.data

/** Minimum time between a stay's first and last point. */
const val STAY_MIN_OBSERVED_MS = 180_000L

/** Linking radius, point to point and to the chain's first point, crow-flies. */
const val STAY_RADIUS_M = 150.0

/** Evidence multiple past which a spot counts as a dead spot. */
const val DEAD_SPOT_EVIDENCE_MULTIPLE = 2.302585092994046

/** Below this (14.4 km/h) a point counts as effectively motionless. */
const val DRIVING_MIN_MPS = 4.0
