/*
 * Declares two named constants, WHERE and WHEN, with no further behaviour.
 */
package com.quanetec.app.ui.insights

enum class LeadTap {
    WHERE,
    WHEN
}
