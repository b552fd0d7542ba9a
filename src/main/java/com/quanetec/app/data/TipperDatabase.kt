package com.quanetec.app.data

/**
 * Raise this whenever the stored schema changes.
 */
const val TIPPER_DB_VERSION = 36
