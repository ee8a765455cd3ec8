package ixlavik.ui.widgets

import androidx.compose.runtime.Composable

/** Compose lambdas. */
@Suppress("unused")
internal object ComposableSingletonsMenus {
  /** Empty composable content. */
  internal val emptyContent: @Composable () -> Unit = {}
}
