package com.quanetec.app.ui.insights

/**
 * UNSURE covers a rule whose result cannot be called either way.
 */
internal enum class RuleOutcome { WON, LOST, UNSURE }
