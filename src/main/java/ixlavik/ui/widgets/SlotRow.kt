package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import compose.input.KeyShortcut
import compose.input.PhysicalKey
import compose.input.onKeyShortcut
import compose.input.onOpenContextMenuGesture
import compose.utils.close
import compose.utils.requestFocusWhenMousePressed
import compose.utils.tooltip
import compose.widgets.GridScope
import compose.widgets.localRowIndex
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.fiteditor.SlotContextAction
import java.awt.event.MouseEvent

/**
 * The keys that start editing a slot.
 */
private val StartEditingKeyShortcut = KeyShortcut.anyEnter() + KeyShortcut(PhysicalKey(Key.F2))

/**
 * A slot's row of the grid, at the row index that [GridScope.inRow] gives: it shows [slotContent],
 * or [editorRow] while the slot is edited. Enter, F2 or a double click start editing; the editor
 * ends it by calling the function it's given. The [contextActions] are in the row's context menu
 * and run by their key shortcuts; [keyboardShortcuts] and [dragToReorderRow] add key shortcuts and
 * dragging. A row with an [illegalFittingReason] is on the error background, with the reason as
 * its tooltip.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun GridScope.SlotRow(
    modifier: Modifier = Modifier,
    keyboardShortcuts: Modifier = Modifier,
    dragToReorderRow: Modifier = Modifier,
    contextActions: List<SlotContextAction> = emptyList(),
    illegalFittingReason: String? = null,
    editorRow: @Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit,
    slotContent: @Composable GridScope.GridRowScope.() -> Unit,
) {
    var editing by remember { mutableStateOf(false) }
    val contextMenuState = remember { DropdownMenuState() }
    val errorBackground = IxlavikTheme.colors.base().errorBackground
    Box {
        row(
            index = localRowIndex.current,
            modifier = modifier
                .then(defaultRowModifier)
                .then(if (illegalFittingReason == null) Modifier else Modifier.background(errorBackground).tooltip(illegalFittingReason))
                .then(dragToReorderRow)
                .then(
                    if (editing) Modifier else keyboardShortcuts
                        .onKeyShortcut(StartEditingKeyShortcut) { editing = true }
                        .onKeyEvent { event ->
                            val action = contextActions.firstOrNull { it.enabled && (it.keyShortcut?.matches(event) == true) }
                            if ((event.type == KeyEventType.KeyDown) && (action != null)) action.action()
                            action != null
                        }
                        .requestFocusWhenMousePressed()
                        .onPointerEvent(PointerEventType.Press) { event ->
                            if ((event.button == PointerButton.Primary) && ((event.nativeEvent as? MouseEvent)?.clickCount == 2))
                                editing = true
                        }
                        .onOpenContextMenuGesture { contextMenuState.status = DropdownMenuState.Status.Open(it) }
                ),
        ) {
            if (editing)
                editorRow { editing = false }
            else
                slotContent()
        }
        ContextMenu(contextMenuState) {
            for (action in contextActions) {
                if (action === SlotContextAction.separator)
                    Divider()
                else {
                    MenuItem(
                        text = action.displayName,
                        icon = action.icon ?: emptyIcon,
                        keyShortcut = action.keyShortcut,
                        reserveSpaceForKeyShortcut = true,
                        enabled = action.enabled,
                        onCloseMenu = contextMenuState::close,
                        action = action.action,
                    )
                }
            }
        }
    }
}
