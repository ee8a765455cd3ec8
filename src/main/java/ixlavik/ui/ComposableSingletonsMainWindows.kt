package ixlavik.ui

import androidx.compose.runtime.Composable

/**
 * Holds the status bar content as one shared lambda that captures nothing.
 */
object ComposableSingletonsMainWindows {

  internal val `lambda$-1682414327`: @Composable () -> Unit = {
    BottomStatusBar()
  }
}
