/*
 * Holds one snackbar lambda that renders the given SnackbarData as a standard Snackbar, capped at
 * the theme's maximum snackbar width.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ixlavik.ui.IxlavikTheme

@Suppress("unused")
internal object ComposableSingletonsThreePanelScaffold {
  /**
   * Only a maximum width is set, so narrower snackbars keep their own width.
   */
  internal val widthLimitedSnackbar: @Composable (SnackbarData) -> Unit =
      { snackbarData ->
        Snackbar(
            snackbarData = snackbarData,
            modifier = Modifier.widthIn(max = IxlavikTheme.sizes.maxSnackbarWidth)
        )
      }
}
