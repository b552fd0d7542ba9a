package com.quanetec.app.ui.common

import com.quanetec.app.data.TipperRepository

/**
 * Normalised display form of a captured customer name, or null when there's nothing worth
 * showing. Blank and placeholder inputs both map to null; a real name comes back trimmed.
 */
fun displayCustomerName(raw: String?): String? {
    // Trimming runs before the placeholder check, so a padded placeholder still maps to null; an
    // all-space input becomes empty and also yields null.
    return raw?.trim()?.takeIf { it.isNotEmpty() && !TipperRepository.isPlaceholderName(it) }
}
