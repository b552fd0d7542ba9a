package com.quanetec.app.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.quanetec.app.data.PaidFeature

/** One navigation-drawer destination. */
data class DrawerDest(
    val route: String,
    val label: String,
    val icon: ImageVector,
    /** Which paid feature this item requires (null = free). */
    val paidFeature: PaidFeature? = null,
    /** Optional external URL for this item. */
    val url: String? = null,
)
