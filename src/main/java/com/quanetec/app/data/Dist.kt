package com.quanetec.app.data

/**
 * Distribution constants: URLs and the support address.
 */
object Dist {
    /** Bare site domain. */
    const val SITE_URL = "https://product.example"

    /** Short link to download page */
    const val DOWNLOAD_URL = "$SITE_URL/download"

    /** Version manifest read by the in-app update check. */
    const val VERSION_JSON_URL = "$SITE_URL/app-version.json"

    /**
     * Opened externally; no in-app use shown.
     */
    const val COMMUNITY_URL = "https://www.reddit.com/r/ExampleProduct/"

    /** Support contact. */
    const val SUPPORT_EMAIL = "hello@product.example"

    /**
     * Social profile links, shown alongside COMMUNITY_URL.
     */
    const val INSTAGRAM_URL = "https://www.instagram.com/exampleproduct/"
    const val TIKTOK_URL = "https://www.tiktok.com/@exampleproduct"
}
