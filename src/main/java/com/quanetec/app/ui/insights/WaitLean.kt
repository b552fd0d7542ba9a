package com.quanetec.app.ui.insights

/** Which way the wait leans: sooner or later. */
enum class WaitLean { SOONER, LATER }
