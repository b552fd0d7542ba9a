/*
 * Holds composable lambdas created once as fields of a single object, so each caller reuses the
 * same instance instead of building a new lambda: two icons, two text labels that need a RowScope
 * receiver, and one padded small-text note.
 */
package com.quanetec.app.ui.upgrade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Stateless composable lambdas reused by the Upgrade screen
internal object ComposableSingletonsUpgradeScreenKt {

  /**
   * The AutoMirrored back arrow flips direction in right-to-left layouts.
   */
  @JvmField
  val lambda1: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

  @JvmField
  val lambda2: @Composable () -> Unit = { Icon(Icons.Filled.Menu, contentDescription = "Menu") }

  /**
   * The RowScope receiver means this can only be invoked from Row content, such as a button's
   * content slot.
   */
  @JvmField
  val lambda3: @Composable RowScope.() -> Unit = { Text(text = "See plans at quillbyte.example") }

  @JvmField
  val lambda4: @Composable RowScope.() -> Unit = { Text(text = "I already have a key") }

  /**
   * Text color is the theme's onTertiaryContainer, which is paired for contrast with
   * tertiaryContainer backgrounds.
   */
  @JvmField
  val lambda5: @Composable () -> Unit = { Text(
      text = "Tip capture, your history and your addresses are unaffected — they work offline and are free regardless.", 
      modifier = Modifier.padding(12.dp), 
      color = MaterialTheme.colorScheme.onTertiaryContainer, 
      style = MaterialTheme.typography.bodySmall
  )
 }
}
