/*
 * Supplies the content for an empty cargo grid row: a placeholder built by EmptyRowContent with
 * its label.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope

internal object ComposableSingletons_Cargohold {
  val emptyCargoSlotRow: @Composable GridScope.GridRowScope.() -> Unit = {
        EmptyRowContent(
          emptyText = "Empty cargo slot"
        )
      }
}
