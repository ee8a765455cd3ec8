/*
 * Holds one reusable row-content lambda that draws a tactical mode's icon, filling a
 * DefaultSuggestedIconContainer, followed by its label text.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import eve.data.types.TacticalModeType

import ixlavik.ui.Icons

object ComposableSingletons_TacticalModes_desktop {
  val tacticalModeItem: @Composable RowScope.(TacticalModeType, String) -> Unit = { modeType, text ->
    DefaultSuggestedIconContainer {
      Icons.TacticalMode(
          modeType, Modifier.fillMaxSize()
      )
    }
    Text(text, Modifier.weight(1f))
  }
}
