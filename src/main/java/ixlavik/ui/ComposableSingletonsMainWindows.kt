/*
 * One composable lambda, created once with the object, that draws BottomStatusBar.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable

object ComposableSingletonsMainWindows {

  internal val bottomStatusBar: @Composable () -> Unit = {
    BottomStatusBar()
  }
}
