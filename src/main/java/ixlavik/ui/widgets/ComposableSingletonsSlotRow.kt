package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import compose.widgets.DefaultTextItemContent

/**
 * The slot value is ignored; only the text is shown.
 */
@Suppress("ObjectPropertyName", "unused")
internal object ComposableSingletonsSlotRow {
  /** Default slot contents. */
  internal val `lambda$-1380249109`: @Composable RowScope.(Any?, String) -> Unit =
      { _, text -> DefaultTextItemContent(text) }
}
