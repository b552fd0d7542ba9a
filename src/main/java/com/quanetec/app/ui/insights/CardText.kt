package com.quanetec.app.ui.insights

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The card's main finding. */
@Composable
fun CardClaim(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge)
}

/** A hedge or condition under a finding. */
@Composable
fun Qualifier(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The closing note on which records the card reads. */
@Composable
fun WindowNote(text: String) {
    Text(text, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
