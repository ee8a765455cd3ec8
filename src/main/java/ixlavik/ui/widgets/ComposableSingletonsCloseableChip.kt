/*
 * Keeps a single reusable close-icon lambda that draws Icons.Close at a fixed 16 dp square size.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ixlavik.ui.Icons

/**
 * Declared as a val in an object, so every caller gets the same lambda instance.
 */
@Suppress("unused")
internal object ComposableSingletonsCloseableChip {
  /** The default close icon. */
  internal val closeIcon: @Composable () -> Unit = { Icons.Close(Modifier.size(16.dp)) }
}
