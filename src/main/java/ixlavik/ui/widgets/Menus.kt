package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.utils.HSpacer
import compose.utils.close
import ixlavik.ui.IxlavikTheme

/**
 * An icon slot with nothing in it, for menu items without an icon.
 */
val emptyIcon: @Composable () -> Unit = ComposableSingletonsMenus.`lambda$-1607369333`

/**
 * A context menu, shown where [state] says while it is open.
 */
@Composable
fun ContextMenu(state: DropdownMenuState, content: @Composable ColumnScope.() -> Unit) {
    DropdownMenu(state = state, onDismissRequest = state::close, content = content)
}

/**
 * A menu item with [icon] and [text]; choosing it closes the menu through [onCloseMenu] and runs
 * [action]. With [reserveSpaceForKeyShortcut], the item leaves room for the key shortcut column.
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
    DropdownMenuItem(
        onClick = {
            onCloseMenu()
            action()
        },
        enabled = enabled,
    ) {
        Box(Modifier.size(20.dp)) { icon() }
        HSpacer(IxlavikTheme.spacing.small)
        Text(text, maxLines = 1)
        if (reserveSpaceForKeyShortcut || (keyShortcut != null))
            HSpacer(IxlavikTheme.spacing.xxlarge)
    }
}
