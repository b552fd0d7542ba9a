package com.quanetec.app.ui.insights

/** Where a wait fell relative to the wait range DoorDash showed. */
enum class ZoneSide { ABOVE, BELOW, INSIDE, INDETERMINATE }
