/*
 * Defines composable content for environments in the fit editor. It has a suggestion row with just
 * an icon and the environment's name, and the placeholder for an empty environment grid row. The
 * suggestion row ignores its String argument, so what it shows depends only on the environment
 * type.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.types.EnvironmentType

internal object ComposableSingletons_Environments {
  /**
   * Row content for an environment suggested in the item selector.
   */
  val environmentItemRow: @Composable RowScope.(EnvironmentType, String)
      -> Unit = { environmentType: EnvironmentType, _: String ->
      DefaultSuggestedEveItemTypeIcon(environmentType)
      Text(environmentType.name)
    }

  val emptyEnvironmentSlotRow: @Composable GridScope.GridRowScope.() -> Unit = {
    EmptyRowContent(emptyText = "Empty environment slot")
  }
}
