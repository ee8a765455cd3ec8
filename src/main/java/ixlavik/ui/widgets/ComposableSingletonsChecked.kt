/*
 * Holds one shared lambda that draws a Checkmark in a row, passing the Boolean checked state
 * straight through.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object ComposableSingletonsChecked {
  /** The default checkmark function. */
  internal val checkmark: @Composable RowScope.(Boolean) -> Unit = { checked -> Checkmark(checked) }
}
