/*
 * Holds small composable lambdas for icons, labels and row contents as properties of a singleton
 * object, so each lambda is built once and every caller receives the same instance.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import eve.data.types.ShipType
import ixlavik.fits.FitHandle
import ixlavik.ui.Icons
import ixlavik.ui.shortName
import ixlavik.ui.fiteditor.DefaultSuggestedEveItemTypeIcon

// Shared composable lambdas used by the composition editor.
object ComposableSingletonsCompositionEditor {
  internal val addIcon: @Composable () -> Unit = {
    Icons.Add()
  }
  internal val removeIcon: @Composable () -> Unit = {
    Icons.Remove()
  }
  internal val copyWithOptionsIcon: @Composable () -> Unit = {
    Icons.CopyWithOptions()
  }
  /**
   * Draws the ship type's icon followed by its short name; the second String argument is ignored.
   */
  internal val shipTypeIconAndShortName: @Composable RowScope.(ShipType, String) -> Unit = { shipType, _ ->
    DefaultSuggestedEveItemTypeIcon(shipType)
    Text(shipType.shortName())
  }
  /**
   * Shows the fit's name, or the literal text None when the handle is null; the String argument is
   * unused.
   */
  internal val fitNameOrNone: @Composable RowScope.(FitHandle?, String) -> Unit = { fitHandle, _ ->
    Text(fitHandle?.name ?: "None")
  }
  internal val notesLabel: @Composable () -> Unit = {
    Text("Notes")
  }
}
