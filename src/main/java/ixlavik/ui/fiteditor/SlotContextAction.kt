package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.awtClipboard
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import compose.utils.setText
import eve.data.EveItemType
import eve.data.types.ModuleOrDroneType
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.fitting.items.EveItem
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

        /**
         * Shows the item's info window.
         */
        fun showInfo(windowManager: IxlavikWindowManager, item: EveItem<*>) =
            SlotContextAction("Show Info", icon = { Icons.EveItemInfo() }) { windowManager.showItemInfoWindow(item.type) }

        fun copyToClipboard(clipboard: Clipboard, text: () -> String) =
            SlotContextAction("Copy", icon = { Icons.Copy() }, keyShortcut = KeyShortcut.copyToClipboard) { clipboard.setText(text()) }

        /**
         * Copies the [text] of the slot's item to the clipboard and [clear]s the slot.
         */
        fun cutToClipboard(clipboard: Clipboard, clear: () -> Unit, text: () -> String) = SlotContextAction(
            displayName = "Cut",
            icon = { Icons.Cut() },
            keyShortcut = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.X)),
        ) {
            clipboard.setText(text())
            clear()
        }

        fun moveSlotUp(enabled: Boolean, action: () -> Unit) =
            SlotContextAction("Move Up", icon = { Icons.MoveUp() }, enabled = enabled, action = action)

        fun moveSlotDown(enabled: Boolean, action: () -> Unit) =
            SlotContextAction("Move Down", icon = { Icons.MoveDown() }, enabled = enabled, action = action)

        fun clear(action: () -> Unit) = SlotContextAction(
            displayName = "Clear",
            icon = { Icons.Delete() },
            keyShortcut = KeyShortcut(PhysicalKey(Key.Delete)) + KeyShortcut(PhysicalKey(Key.Backspace)),
            action = action,
        )

        fun addOneItem(addAmount: (Int) -> Unit) = SlotContextAction(
            displayName = "Add One",
            icon = { Icons.PlusOne() },
            keyShortcut = KeyShortcut(PhysicalKey(Key.Plus)) + KeyShortcut(PhysicalKey(Key.Equals)) + KeyShortcut(PhysicalKey(Key.NumPadAdd)),
        ) { addAmount(1) }

        /**
         * Removes one item; when [deleteOnZeroAmount], [addAmount] clears the slot of its last item.
         */
        fun removeOneItem(addAmount: (Int) -> Unit, @Suppress("UNUSED_PARAMETER") deleteOnZeroAmount: Boolean) = SlotContextAction(
            displayName = "Remove One",
            icon = { Icons.MinusOne() },
            keyShortcut = KeyShortcut(PhysicalKey(Key.Minus)) + KeyShortcut(PhysicalKey(Key.NumPadSubtract)),
        ) { addAmount(-1) }

        fun toggleEnabledState(action: () -> Unit) = SlotContextAction(
            displayName = "Toggle Enabled",
            keyShortcut = KeyShortcut(PhysicalKey(Key.Spacebar)) + KeyShortcut(PhysicalKey(Key.T)),
            action = action,
        )

        fun addToCargo(undoQueue: FitEditorUndoRedoQueue, fit: Fit, type: EveItemType) =
            SlotContextAction("Add to Cargo", icon = { Icons.AddToCargo() }) {
                undoQueue.performAndAppend(addCargoItemAction(fit, type, 1))
            }

        /**
         * Opens a dialog where the user sets the price of the item type, replacing its market price.
         */
        @Composable
        fun rememberEditPriceOverride(type: EveItemType): SlotContextAction {
            var showDialog by remember { mutableStateOf(false) }
            if (showDialog)
                PriceOverrideDialog(type, onDismiss = { showDialog = false })
            return remember(type) { SlotContextAction("Edit Price Override", icon = { Icons.Prices() }) { showDialog = true } }
        }

        /**
         * The actions that mutate the item of [type] (if a mutaplasmid can mutate it) or, if it's mutated, edit and
         * revert its mutation, in a [MutationDialog]; [setType] replaces the item with one of the given type.
         */
        @Composable
        fun <T : ModuleOrDroneType> rememberMutationActions(type: T, setType: (T) -> Unit): List<SlotContextAction> {
            var showDialog by remember { mutableStateOf(false) }
            if (showDialog)
                MutationDialog(type, onDismiss = { showDialog = false }, onConfirm = setType)
            val mutation = type.mutation
            @Suppress("UNCHECKED_CAST")
            return when {
                mutation != null -> listOf(
                    SlotContextAction("Edit Mutation…", icon = { Icons.EditMutation() }) { showDialog = true },
                    SlotContextAction("Revert Mutation", icon = { Icons.RevertMutation() }) { setType(mutation.baseType as T) },
                )
                IxlavikContext.eveData.mutaplasmidsOf(type).isEmpty() -> emptyList()
                else -> listOf(SlotContextAction("Mutate…", icon = { Icons.EditMutation() }) { showDialog = true })
            }
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
private fun Clipboard.text(): String? =
    runCatching { awtClipboard?.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
