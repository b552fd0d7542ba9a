package com.quanetec.app.ui.insights

/**
 * Where one tested rule landed: won, lost, or too close to call (UNSURE covers a rule whose result
 * cannot be called either way). Drives the prose clause so the rules read as one sentence ("cost
 * you X a month, and skipping the … would have cost you …"), not X, Y, Z in a row.
 */
internal enum class RuleOutcome { WON, LOST, UNSURE }
