/*
 * Acts as a no-argument callback that opens a fixed web address in an app that can view it.
 */
package com.quanetec.app.ui.upgrade

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenWebsiteAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // If no installed app can handle the view intent, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://app-homepage.example"))
        )
    }
}
