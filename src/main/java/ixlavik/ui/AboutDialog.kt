/*
 * Shows the About dialog over the main window and connects the system's About menu item to it. The
 * window manager owns the shown flag. The system handler sets it through showAboutDialog, the
 * composable only reads isAboutDialogShown, and dismissing calls closeAboutDialog to clear it.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.awt.ComposeWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.ui.widgets.InnerDialog
import java.awt.Desktop

/**
 * The "About Ixlavik" dialog over [window], shown when the window manager says so; the
 * application menu's "About" item (where the system has one) shows it too.
 */
@Composable
fun AboutDialog(window: ComposeWindow) {
    val windowManager = LocalIxlavikWindowManager.current
    // This sits before the early return, so the system About handler is registered even while the
    // dialog is hidden. Keyed on the window manager, it registers again only if that instance
    // changes. Where the desktop lacks APP_ABOUT, nothing is registered.
    LaunchedEffect(windowManager) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT))
            Desktop.getDesktop().setAboutHandler { windowManager.showAboutDialog() }
    }
    if (!windowManager.isAboutDialogShown)
        return
    // Runs each time the flag turns on and the dialog enters composition, bringing the window
    // forward. A dialog opened from the system menu while the window is behind others is then
    // visible.
    LaunchedEffect(Unit) {
        window.toFront()
    }
    InnerDialog(
        title = "About Ixlavik",
        confirmText = "Close",
        dismissText = null,
        onConfirm = null,
        onDismiss = windowManager::closeAboutDialog,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            Text("Ixlavik", style = IxlavikTheme.textStyles.hugeTitle)
            Text("A ship-fitting tool for a space game.")
            Text(
                text = "Fit ships, read their stats and graphs, keep tournament compositions and browse the market.",
                style = IxlavikTheme.textStyles.detailedText(),
            )
        }
    }
}
