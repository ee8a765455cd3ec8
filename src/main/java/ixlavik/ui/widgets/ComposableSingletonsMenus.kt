package ixlavik.ui.widgets

import androidx.compose.runtime.Composable

/** Compose lambdas. */
@Suppress("ObjectPropertyName", "unused")
internal object ComposableSingletonsMenus {
  /** Empty composable content. */
  internal val `lambda$-1607369333`: @Composable () -> Unit = {}
}
