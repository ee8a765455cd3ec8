/*
 * Draws an icon button whose dropdown menu the caller fills through an ActionsMenuScope. The
 * button owns the expanded flag, and the scope is given a lambda that clears it. Every menuItem
 * passes that lambda on as onCloseMenu, so choosing an item closes the menu just as dismissing it
 * does.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import compose.input.KeyShortcut
import compose.widgets.IconButton
import ixlavik.ui.widgets.MenuItem

/**
 * The items of an [ActionsMenuButton]'s menu.
 */
@Stable
class ActionsMenuScope internal constructor(private val closeMenu: () -> Unit) {

    /**
     * Passes reserveSpaceForKeyShortcut = true for every item, whether or not shortcut is null, so
     * all rows of one menu are laid out with the same setting.
     */
    @Composable
    fun menuItem(
        text: String,
        enabled: Boolean = true,
        icon: @Composable () -> Unit,
        shortcut: KeyShortcut?,
        onClick: () -> Unit,
    ) = MenuItem(
        text = text,
        icon = icon,
        keyShortcut = shortcut,
        reserveSpaceForKeyShortcut = true,
        enabled = enabled,
        onCloseMenu = closeMenu,
        action = onClick,
    )

    @Composable
    fun separator() = Divider()
}

/**
 * A button that opens a menu of actions.
 */
@Composable
fun ActionsMenuButton(contentDescription: String, content: @Composable ActionsMenuScope.() -> Unit) {
    // Remembered per button. It is false until the icon is clicked, and set back to false both by
    // dismissal and by the scope's closeMenu.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.style.MoreVert, contentDescription)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The scope's closeMenu writes the same expanded state as onDismissRequest, so an item
            // closing the menu and a click outside it have the same effect.
            val scope = remember { ActionsMenuScope(closeMenu = { expanded = false }) }
            scope.content()
        }
    }
}
