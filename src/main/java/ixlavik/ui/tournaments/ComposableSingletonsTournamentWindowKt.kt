package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons
import ixlavik.ui.widgets.KeyShortcutsTooltip

// Shared composable lambdas used by the tournament window.
object ComposableSingletonsTournamentWindow {
  /**
   * Shows the shortcut list held in COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS; changing that
   * constant changes this tooltip for every caller.
   */
  internal val `lambda$_1385544857`: @Composable () -> Unit = {
    KeyShortcutsTooltip(COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS)
  }
  /**
   * The remaining values each draw one icon and take no arguments.
   */
  internal val `lambda$1057164256`: @Composable () -> Unit = {
    Icons.Copy()
  }
  internal val `lambda$1744354377`: @Composable () -> Unit = {
    Icons.CopyWithOptions()
  }
  internal val `lambda$1060124072`: @Composable () -> Unit = {
    Icons.Share()
  }
  internal val `lambda$375893767`: @Composable () -> Unit = {
    Icons.Graphs()
  }
  internal val `lambda$_308336538`: @Composable () -> Unit = {
    Icons.ApplyCrossFitFriendlyEffects()
  }
}
