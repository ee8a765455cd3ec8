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
  internal val `lambda$_1769668146`: @Composable () -> Unit = {
    Icons.Add()
  }
  internal val `lambda$_1994281127`: @Composable () -> Unit = {
    Icons.Remove()
  }
  internal val `lambda$2768175`: @Composable () -> Unit = {
    Icons.CopyWithOptions()
  }
  /**
   * Draws a ship's icon and then its short name; the String argument is ignored.
   */
  internal val `lambda$_109121822`: @Composable RowScope.(ShipType, String) -> Unit = { shipType, _ ->
    DefaultSuggestedEveItemTypeIcon(shipType)
    Text(shipType.shortName())
  }
  /**
   * A null FitHandle shows as "None", so an unset fit still gets a label; the String argument is
   * ignored.
   */
  internal val `lambda$690623925`: @Composable RowScope.(FitHandle?, String) -> Unit = { fitHandle, _ ->
    Text(fitHandle?.name ?: "None")
  }
  internal val `lambda$1155264530`: @Composable () -> Unit = {
    Text("Notes")
  }
}
