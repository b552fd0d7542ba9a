package com.quanetec.app.ui.insights

/**
 * One waiting spell: how long it lasted in seconds, whether it was censored, and the id of the
 * DASH assignment it is paired with.
 */
data class Spell(val seconds: Double, val censored: Boolean, val dashId: Long = 0)
