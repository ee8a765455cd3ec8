/*
 * Keeps one icon-drawing lambda per list action as properties of a singleton object; each takes no
 * arguments and only calls the matching Icons function, and because each is a val, every caller
 * receives the same instance.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons

// Shared composable lambdas used by the composition list.
object ComposableSingletonsCompositionList {
  internal val importFromFileIcon: @Composable () -> Unit = {
    Icons.ImportFromFile()
  }
  internal val pasteIcon: @Composable () -> Unit = {
    Icons.Paste()
  }
  internal val copyIcon: @Composable () -> Unit = {
    Icons.Copy()
  }
  /**
   * Draws the same icon as the editor's copy-with-options lambda, but it is a separate instance.
   */
  internal val copyWithOptionsIcon: @Composable () -> Unit = {
    Icons.CopyWithOptions()
  }
  internal val shareIcon: @Composable () -> Unit = {
    Icons.Share()
  }
  internal val moveUpIcon: @Composable () -> Unit = {
    Icons.MoveUp()
  }
  internal val moveDownIcon: @Composable () -> Unit = {
    Icons.MoveDown()
  }
  internal val editIcon: @Composable () -> Unit = {
    Icons.Edit()
  }
  internal val duplicateIcon: @Composable () -> Unit = {
    Icons.Duplicate()
  }
  internal val deleteIcon: @Composable () -> Unit = {
    Icons.Delete()
  }
}
