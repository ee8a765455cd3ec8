/*
 * Holds the tournament window's icon lambdas and its shortcut tooltip as singleton properties, so
 * each is created once and shared by every caller.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons
import ixlavik.ui.widgets.KeyShortcutsTooltip

// Shared composable lambdas used by the tournament window.
object ComposableSingletonsTournamentWindow {
  /**
   * Passes the fixed COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS to KeyShortcutsTooltip, so the
   * tooltip content is the same on every use.
   */
  internal val keyShortcutsTooltip: @Composable () -> Unit = {
    KeyShortcutsTooltip(COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS)
  }
  internal val copyIcon: @Composable () -> Unit = {
    Icons.Copy()
  }
  internal val copyWithOptionsIcon: @Composable () -> Unit = {
    Icons.CopyWithOptions()
  }
  internal val shareIcon: @Composable () -> Unit = {
    Icons.Share()
  }
  internal val graphsIcon: @Composable () -> Unit = {
    Icons.Graphs()
  }
  internal val applyCrossFitFriendlyEffectsIcon: @Composable () -> Unit = {
    Icons.ApplyCrossFitFriendlyEffects()
  }
}
