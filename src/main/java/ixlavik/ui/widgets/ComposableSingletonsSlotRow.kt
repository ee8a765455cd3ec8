/*
 * Provides the default slot content lambda. It ignores the slot's value argument and shows only
 * the text through DefaultTextItemContent.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import compose.widgets.DefaultTextItemContent

@Suppress("unused")
internal object ComposableSingletonsSlotRow {
  /** Default slot contents. */
  internal val itemText: @Composable RowScope.(Any?, String) -> Unit =
      { _, text -> DefaultTextItemContent(text) }
}
