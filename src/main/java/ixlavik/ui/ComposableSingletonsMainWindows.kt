package ixlavik.ui

import androidx.compose.runtime.Composable

/**
 * Holds the status bar content as one shared lambda that captures nothing.
 */
object `ComposableSingletons$MainWindowsKt` {

  internal val `lambda$-1682414327`: @Composable () -> Unit = {
    BottomStatusBar()
  }
}
