package ixlavik.ui

import compose.input.KeyShortcut

/**
 * The key shortcuts of the fit window.
 */
object FitWindowKeyShortcuts {
    val copyFitToClipboard = KeyShortcut.copyToClipboard
}
