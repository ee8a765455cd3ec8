package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.awtClipboard
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import ixlavik.ui.Icons
import java.awt.datatransfer.DataFlavor

/**
 * An action of a slot row, shown in its context menu and run by its [keyShortcut] while the row
 * has the focus.
 */
class SlotContextAction(
    val displayName: String,
    val icon: (@Composable () -> Unit)? = null,
    val keyShortcut: KeyShortcut? = null,
    val enabled: Boolean = true,
    val action: () -> Unit,
) {
    companion object {
        /**
         * Separates groups of actions in the context menu.
         */
        val separator = SlotContextAction("", action = {})

        /**
         * Reads the clipboard's text with [parseClipboard] and, if it gives an item, passes the item
         * to [onPaste].
         */
        fun <T : Any> pasteFromClipboard(
            clipboard: Clipboard,
            parseClipboard: (String) -> T?,
            onPaste: (T) -> Unit,
        ) = SlotContextAction(
            displayName = "Paste",
            icon = { Icons.Paste() },
            keyShortcut = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.V)),
        ) {
            clipboard.text()?.let(parseClipboard)?.let(onPaste)
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
private fun Clipboard.text(): String? =
    runCatching { awtClipboard?.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
