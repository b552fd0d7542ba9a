package com.quanetec.app.ui.insights

/** Which evidence backed a duration estimate. */
enum class DurationBasis { MILES, ALLOWANCE, MILES_AND_ALLOWANCE }
