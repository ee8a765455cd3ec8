package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons

// Shared composable lambdas used by the composition list.
object ComposableSingletonsCompositionList {
  /**
   * Each value is created once, when the object is first used, and draws one icon with no
   * arguments, so every caller shares the same lambda instance.
   */
  internal val `lambda$384397470`: @Composable () -> Unit = {
    Icons.ImportFromFile()
  }
  internal val `lambda$_52388651`: @Composable () -> Unit = {
    Icons.Paste()
  }
  internal val `lambda$937138690`: @Composable () -> Unit = {
    Icons.Copy()
  }
  internal val `lambda$1339005177`: @Composable () -> Unit = {
    Icons.CopyWithOptions()
  }
  internal val `lambda$2125355834`: @Composable () -> Unit = {
    Icons.Share()
  }
  internal val `lambda$_1383260805`: @Composable () -> Unit = {
    Icons.MoveUp()
  }
  internal val `lambda$_596910148`: @Composable () -> Unit = {
    Icons.MoveDown()
  }
  internal val `lambda$189440509`: @Composable () -> Unit = {
    Icons.Edit()
  }
  internal val `lambda$975791166`: @Composable () -> Unit = {
    Icons.Duplicate()
  }
  internal val `lambda$1762141823`: @Composable () -> Unit = {
    Icons.Delete()
  }
}
