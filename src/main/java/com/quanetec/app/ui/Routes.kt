/*
 * Holds the route strings that screens navigate by, plus a helper that builds the history route
 * with an address id as its final path segment.
 */
package com.quanetec.app.ui

/** Navigation route constants shared across screens. */
object Routes {
    const val HOME = "home"
    const val LOG = "log"
    const val MAP = "map"
    const val HISTORY = "history"
    const val LICENSE = "license"
    const val SETUP_GATE = "setup_gate"
    const val CAPTURE_SETUP = "capture_setup"
    const val CAPTURE_REVIEW = "capture_review"
    const val CAMERA = "camera"
    const val ZONE_EDITOR = "zone_editor"
    const val INSIGHTS = "insights"
    const val OFFER_SPEED = "offer_speed"
    const val RECENT_OFFERS = "recent_offers"

    /** Argument name for the parameterized history route. */
    const val ARG_ADDRESS_ID = "addressId"

    /**
     * Puts the id after a slash, so history(42) gives "history/42".
     */
    fun history(addressId: Long) = "history/$addressId"
}
