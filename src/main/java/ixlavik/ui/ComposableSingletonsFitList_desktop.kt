/*
 * Holds composable lambdas as vals of one object, so each is created once and every read returns
 * that same instance. Most draw a single icon from Icons with its default arguments; the pin icon
 * adds the theme's extra-small padding. The two button lambdas take the click handler as a
 * parameter, so one fixed lambda can serve any action.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsFitList_desktop {

    // Used by the fit list in FitList_desktop.kt

  internal val pushPinIcon: @Composable () -> Unit = {
    Icons.PushPin(Modifier.padding(IxlavikTheme.spacing.xsmall))
  }

  internal val openInNewIcon: @Composable () -> Unit = {
    Icons.OpenInNew()
  }

  internal val itemInfoIcon: @Composable () -> Unit = {
    Icons.EveItemInfo()
  }

  internal val copyIcon: @Composable () -> Unit = {
    Icons.Copy()
  }

  internal val copyWithOptionsIcon: @Composable () -> Unit = {
    Icons.CopyWithOptions()
  }

  internal val editIcon: @Composable () -> Unit = {
    Icons.Edit()
  }

  internal val hashtagIcon: @Composable () -> Unit = {
    Icons.Hashtag()
  }

  internal val duplicateIcon: @Composable () -> Unit = {
    Icons.Duplicate()
  }

  internal val deleteIcon: @Composable () -> Unit = {
    Icons.Delete()
  }

  /**
   * The handler comes in as an argument instead of being captured, and the label is fixed to
   * "Import".
   */
  internal val importButton: @Composable (onClick: () -> Unit) -> Unit = { onClick ->
    IxlavikTheme.RaisedButtonWithText(text = "Import", onClick = onClick)
  }

  internal val importFromPyfaIcon: @Composable () -> Unit = {
    Icons.ImportFromPyfa()
  }

  internal val importFromFileIcon: @Composable () -> Unit = {
    Icons.ImportFromFile()
  }

  internal val pasteIcon: @Composable () -> Unit = {
    Icons.Paste()
  }

  /**
   * Works like importButton, labelled "Export".
   */
  internal val exportButton: @Composable (onClick: () -> Unit) -> Unit = { onClick ->
    IxlavikTheme.RaisedButtonWithText(text = "Export", onClick = onClick)
  }

  internal val shareIcon: @Composable () -> Unit = {
    Icons.Share()
  }
}
