package com.quanetec.app.capture

/**
 * Turns the Completion screen's "scraped again" into "saved once": a signature is only saved when
 * it differs from the last one saved.
 */
class CompletionOnce {
    /**
     * Null until the first save, so the first sighting of any signature always saves; only the
     * last saved value is kept.
     */
    private var lastSaved: String? = null

    /** a sighting of this signature on a live Completion screen. true means save it now. */
    fun shouldSave(signature: String): Boolean {
        if (signature == lastSaved) return false
        lastSaved = signature
        return true
    }

    /** delivery left the screen - the next offer's identical signature must save. */
    fun deliverySeen() {
        // Without this reset, the same signature seen again after the delivery screen would never
        // save.
        lastSaved = null
    }
}
