package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.utils.HSpacer
import compose.utils.close
import ixlavik.ui.IxlavikTheme

/**
 * An icon slot with nothing in it, for menu items without an icon.
 */
val emptyIcon: @Composable () -> Unit = ComposableSingletonsMenus.emptyContent

/**
 * A context menu, shown where [state] says while it is open.
 */
@Composable
fun ContextMenu(state: DropdownMenuState, content: @Composable ColumnScope.() -> Unit) {
    DropdownMenu(state = state, onDismissRequest = state::close, content = content)
}

/**
 * A menu item with [icon] and [text], and the text of [keyShortcut] at its end; choosing it closes
 * the menu through [onCloseMenu] and runs [action]. With [reserveSpaceForKeyShortcut], the item
 * leaves room for the key shortcut column. It is a [DropdownMenuItem] without its maximum width, so
 * long items aren't cut off.
 */
@Composable
fun MenuItem(
    text: String,
    icon: @Composable () -> Unit = emptyIcon,
    keyShortcut: KeyShortcut? = null,
    reserveSpaceForKeyShortcut: Boolean = false,
    enabled: Boolean = true,
    onCloseMenu: () -> Unit,
    action: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clickable(enabled = enabled) {
                onCloseMenu()
                action()
            }
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProvideTextStyle(MaterialTheme.typography.subtitle1) {
            CompositionLocalProvider(LocalContentAlpha provides if (enabled) ContentAlpha.high else ContentAlpha.disabled) {
                Box(Modifier.size(20.dp)) { icon() }
                HSpacer(IxlavikTheme.spacing.small)
                Text(text, Modifier.weight(1f), maxLines = 1)
                if (reserveSpaceForKeyShortcut || (keyShortcut != null))
                    HSpacer(IxlavikTheme.spacing.xxlarge)
                if (keyShortcut != null)
                    Text(keyShortcut.displayText, maxLines = 1, color = LocalContentColor.current.copy(alpha = ContentAlpha.medium))
            }
        }
    }
}
