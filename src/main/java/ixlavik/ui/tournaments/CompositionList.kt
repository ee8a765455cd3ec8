/*
 * Shows a tournament's compositions as a selectable list and carries out the actions on them:
 * select, add, rename in place, duplicate, reorder, delete, copy, export, paste and import.
 * CompositionsPanel keeps two pieces of state: the selected composition and the one being renamed.
 * The local helpers change the tournament and then call select, so the caller learns of each new
 * selection through compSelection. The same actions are reached from key shortcuts on the list, a
 * context menu on each row and the buttons beneath it. While a row is being renamed it becomes a
 * CompositionNameEditor, and the shortcuts that act on the selection are turned off.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.awtClipboard
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import compose.input.onKeyShortcut
import compose.input.onOpenContextMenuGesture
import compose.utils.close
import compose.utils.requestFocusWhenMousePressed
import compose.utils.requestInitialFocus
import compose.widgets.LazyColumnWithSelection
import compose.widgets.LocalSnackbarHostState
import compose.widgets.moveSelectionWithKeys
import compose.widgets.unmodifiableSelectionModel
import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.ui.ActionsMenuButton
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.TextField
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.MenuItem
import kotlinx.coroutines.launch
import java.awt.datatransfer.DataFlavor
import ixlavik.ui.tournaments.ComposableSingletonsCompositionList as Lambdas

/**
 * Used both as the list's paste shortcut and as the hint shown on the Paste menu item.
 */
private val PasteKeyShortcut = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.V))
private val RenameKeyShortcut = KeyShortcut(PhysicalKey(Key.F2))
/**
 * Joins the Delete and Backspace shortcuts into the single value that is given to the list and
 * shown on the Delete menu item.
 */
private val DeleteKeyShortcut = KeyShortcut(PhysicalKey(Key.Delete)) + KeyShortcut(PhysicalKey(Key.Backspace))

/**
 * The compositions of the tournament: a list whose selection is reported through [compSelection],
 * with the actions on them in its context menus, key shortcuts and the buttons below it. Enter
 * calls [onSelectionTypedThrough].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CompositionsPanel(
    tournament: Tournament,
    compSelection: (Composition?) -> Unit,
    onSelectionTypedThrough: () -> Unit,
) {
    val compositions = tournament.compositions
    val label = compositionLabel(tournament, capitalized = true)
    val dialogs = LocalStandardDialogs.current
    val snackbarHostState = LocalSnackbarHostState.current
    val clipboard = LocalClipboard.current
    val coroutineScope = rememberCoroutineScope()
    val exporter = rememberCompositionExporter()
    // A non-null renamed makes that composition's row show the name editor instead of its name and
    // ship count.
    var selected by remember { mutableStateOf<Composition?>(null) }
    var renamed by remember { mutableStateOf<Composition?>(null) }

    // Every selection change goes through here, so the list's own highlight and the caller's
    // compSelection stay in step.
    fun select(composition: Composition?) {
        selected = composition
        compSelection(composition)
    }
    // Appends by default. Duplicate passes index + 1 to put the copy just below the original. The
    // new composition is selected and returned, and New uses it to start renaming at once.
    fun add(name: String, index: Int = compositions.size, ships: List<Composition.Ship?> = emptyList(), note: String = "") =
        tournament.addComposition(name, index).also {
            it.ships = ships
            it.note = note
            select(it)
        }
    // The composition is removed only once the user confirms. The selection is then cleared, since
    // the deleted composition can no longer be selected.
    fun delete(composition: Composition) = dialogs.showConfirmDialog(
        text = "Delete ${compositionLabel(tournament)} \"${composition.name}\"?",
        confirmButtonText = "Delete",
    ) {
        tournament.deleteComposition(composition)
        select(null)
    }
    fun paste() {
        // Any failure to read a string from the AWT clipboard becomes null, and it leads to the
        // same message as text that names no ship.
        val text = runCatching { clipboard.awtClipboard?.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
        val pasted = text?.let { IxlavikContext.eveData.parseCompositionText(it) }
        if (pasted == null)
            coroutineScope.launch { snackbarHostState.showSnackbar("No ${compositionLabel(tournament)} in the clipboard") }
        else
            add(pasted.first, ships = pasted.second)
    }
    // The picker returns null when cancelled, and the selection is then left as it is. An
    // exception while reading or parsing the file is reported in a snackbar.
    fun importFromFile() {
        coroutineScope.launch {
            runCatching { importCompositionFromFile(tournament) }
                .onSuccess { select(it ?: return@onSuccess) }
                .onFailure { snackbarHostState.showSnackbar("Import failed: ${it.message}") }
        }
    }

    Column {
        // selectedIndex is null when the selected composition is no longer in the list, so nothing
        // is highlighted.
        val selection = unmodifiableSelectionModel(
            selectedIndex = compositions.indexOf(selected).takeIf { it >= 0 },
            onSelectRequest = { select(compositions[it]); true },
            selectableRange = compositions.indices,
        )
        // The composition the shortcuts act on. It is null while a name is being edited or when
        // nothing valid is selected, which turns off Enter, F2, Delete and copy. This keeps keys
        // typed into the editor from firing them.
        val selectedComposition = selected?.takeIf { (renamed == null) && (it in compositions) }
        LazyColumnWithSelection(
            selection = selection,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .requestFocusWhenMousePressed()
                .moveSelectionWithKeys(selection)
                .onKeyShortcut(KeyShortcut.anyEnter(), enabled = selectedComposition != null, action = onSelectionTypedThrough)
                .onKeyShortcut(RenameKeyShortcut, enabled = selectedComposition != null) { renamed = selectedComposition }
                .onKeyShortcut(DeleteKeyShortcut, enabled = selectedComposition != null) { delete(selectedComposition!!) }
                .onKeyShortcut(CopyCompositionToClipboardKeyShortcut, enabled = selectedComposition != null) {
                    // Not null here, because the shortcut is enabled only when selectedComposition
                    // is set.
                    exporter.copyToClipboard(selectedComposition!!)
                }
                .onKeyShortcut(PasteKeyShortcut, enabled = renamed == null, action = ::paste),
        ) {
            items(compositions.size) { index ->
                val composition = compositions[index]
                // The editor passes null on Escape or a blank name, which keeps the old name. In
                // either case renaming ends.
                if (composition == renamed) {
                    CompositionNameEditor(
                        initialName = composition.name,
                        onDone = { name ->
                            if (name != null) composition.name = name
                            renamed = null
                        }
                    )
                    // Skips the normal row content for the composition being renamed.
                    return@items
                }
                // Each row keeps its own context-menu state, remembered within that item's slot.
                val contextMenuState = remember { DropdownMenuState() }
                // The open-menu gesture opens this row's menu at the position that the gesture
                // reports.
                Box(Modifier.onOpenContextMenuGesture { contextMenuState.status = DropdownMenuState.Status.Open(it) }) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.xsmall)) {
                        Text(composition.name, maxLines = 1)
                        // Counts only active ships, each by its amount. Inactive ships and empty
                        // slots add 0, so an active 3x ship, an inactive 2x ship and a null slot
                        // give "3 ships".
                        val shipCount = composition.ships.sumOf { if (it?.active == true) it.amountOrOne else 0 }
                        // Only exactly 1 is singular, so 0 reads "0 ships".
                        Text("$shipCount ${if (shipCount == 1) "ship" else "ships"}", style = IxlavikTheme.textStyles.caption)
                    }
                    // Every item closes the menu when chosen and reserves room for a shortcut
                    // hint, so the labels line up whether or not an item has one.
                    ContextMenu(contextMenuState) {
                        @Composable
                        fun item(text: String, icon: @Composable () -> Unit, shortcut: KeyShortcut? = null, enabled: Boolean = true, action: () -> Unit) =
                            MenuItem(text, icon, shortcut, reserveSpaceForKeyShortcut = true, enabled, contextMenuState::close, action)

                        // Copy uses the export options stored in the settings. Copy with Options
                        // opens the exporter's dialog, which saves the chosen options before
                        // copying.
                        item("Copy", Lambdas.copyIcon, CopyCompositionToClipboardKeyShortcut) { exporter.copyToClipboard(composition) }
                        item("Copy with Options…", Lambdas.copyWithOptionsIcon) { exporter.copyToClipboardWithOptions(composition) }
                        item("Export to XML File…", Lambdas.shareIcon) { exporter.exportToXml(composition) }
                        ContextMenuSeparator()
                        // Move Up is disabled on the first row and Move Down on the last, so index
                        // ± 1 always stays within compositions.
                        item("Move Up", Lambdas.moveUpIcon, enabled = index > 0) {
                            tournament.moveComposition(composition, index - 1)
                        }
                        item("Move Down", Lambdas.moveDownIcon, enabled = index < compositions.lastIndex) {
                            tournament.moveComposition(composition, index + 1)
                        }
                        ContextMenuSeparator()
                        item("Rename", Lambdas.editIcon, RenameKeyShortcut) { renamed = composition }
                        // The copy is inserted directly below with " Copy" added to the name, the
                        // same ships list and the same note. add then selects it.
                        item("Duplicate", Lambdas.duplicateIcon) {
                            add("${composition.name} Copy", index + 1, composition.ships, composition.note)
                        }
                        item("Delete", Lambdas.deleteIcon, DeleteKeyShortcut) { delete(composition) }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(IxlavikTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            IxlavikTheme.RaisedButtonWithText("New $label") {
                // Adds the composition at the end and puts it straight into rename mode. add has
                // already selected it.
                renamed = add("New $label")
            }
            ActionsMenuButton(contentDescription = "$label List Actions") {
                menuItem("Import $label from File…", icon = Lambdas.importFromFileIcon, shortcut = null, onClick = ::importFromFile)
                menuItem("Paste $label", icon = Lambdas.pasteIcon, shortcut = PasteKeyShortcut, onClick = ::paste)
            }
        }
    }
}

@Composable
private fun ContextMenuSeparator() = androidx.compose.material.Divider()

/**
 * A text field for a composition's name; Enter gives the name to [onDone], Escape gives null.
 */
@Composable
private fun CompositionNameEditor(initialName: String, onDone: (String?) -> Unit) {
    // The whole name is selected, so that typing replaces it
    var name by remember { mutableStateOf(TextFieldValue(initialName, TextRange(0, initialName.length))) }
    // Enter passes the trimmed-to-blank check: a blank name is sent as null, just like Escape.
    IxlavikTheme.TextField(
        value = name,
        onValueChange = { name = it },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .requestInitialFocus()
            .onKeyShortcut(KeyShortcut.anyEnter()) { onDone(name.text.takeIf { it.isNotBlank() }) }
            .onKeyShortcut(Key.Escape) { onDone(null) },
    )
}
