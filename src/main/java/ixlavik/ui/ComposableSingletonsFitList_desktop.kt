package ixlavik.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each member is a lambda that captures nothing, kept as one shared instance so callers pass the
 * same object on every recomposition.
 */
object ComposableSingletonsFitList_desktop {

    // Source: ixlavik/ui/FitList.desktop.kt

  internal val `lambda$-1856064849`: @Composable () -> Unit = {
    Icons.PushPin(Modifier.padding(IxlavikTheme.spacing.xsmall))
  }

  internal val `lambda$879309066`: @Composable () -> Unit = {
    Icons.OpenInNew()
  }

  internal val `lambda$-23932351`: @Composable () -> Unit = {
    Icons.EveItemInfo()
  }

  internal val `lambda$2035990146`: @Composable () -> Unit = {
    Icons.Copy()
  }

  internal val `lambda$-199054653`: @Composable () -> Unit = {
    Icons.CopyWithOptions()
  }

  internal val `lambda$1860867844`: @Composable () -> Unit = {
    Icons.Edit()
  }

  internal val `lambda$-374176955`: @Composable () -> Unit = {
    Icons.Hashtag()
  }

  internal val `lambda$1685745542`: @Composable () -> Unit = {
    Icons.Duplicate()
  }

  internal val `lambda$-549299257`: @Composable () -> Unit = {
    Icons.Delete()
  }

  /**
   * The click handler arrives as a parameter rather than being captured, so one instance serves
   * every caller.
   */
  internal val `lambda$1388494547`: @Composable (onClick: () -> Unit) -> Unit = { onClick ->
    IxlavikTheme.RaisedButtonWithText(text = "Import", onClick = onClick)
  }

  internal val `lambda$-1688395068`: @Composable () -> Unit = {
    Icons.ImportFromPyfa()
  }

  internal val `lambda$-618405267`: @Composable () -> Unit = {
    Icons.ImportFromFile()
  }

  internal val `lambda$-315517876`: @Composable () -> Unit = {
    Icons.Paste()
  }

  internal val `lambda$-2015158324`: @Composable (onClick: () -> Unit) -> Unit = { onClick ->
    IxlavikTheme.RaisedButtonWithText(text = "Export", onClick = onClick)
  }

  internal val `lambda$-407361987`: @Composable () -> Unit = {
    Icons.Share()
  }
}
