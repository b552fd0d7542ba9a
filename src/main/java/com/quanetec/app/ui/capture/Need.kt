package com.quanetec.app.ui.capture

/**
 * How strongly the review screen asks for a value.
 */
enum class Need { REQUIRED, RECOMMENDED, OPTIONAL }
