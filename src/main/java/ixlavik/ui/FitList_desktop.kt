/*
 * Builds the fit list panel: a search field with a pin button and pinned-search chips, a lazy list
 * of fit rows, and New Fit, import and export buttons. The search text decides which handles are
 * shown, either all of fits.handles or the result of fits.search, and export works on exactly that
 * shown list. Each row opens its fit through LocalFitOpener and has a context menu whose text
 * edits go through FitTextEdit and FitTextEditDialog. Changes to the fits (new, duplicate, delete)
 * are launched in FitList's coroutine scope, which is passed down to rows, menus and the New Fit
 * dialog.
 */
package ixlavik.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import compose.input.onOpenContextMenuGesture
import compose.utils.SelectableBox
import compose.utils.requestInitialFocus
import compose.utils.tooltip
import compose.widgets.IconButton
import eve.data.types.ShipType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fits.FitHandle
import ixlavik.formats.FitsImportExport
import ixlavik.formats.rememberFitsImportExport
import ixlavik.ui.widgets.CloseableChip
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.ItemSelectionField
import ixlavik.ui.widgets.ItemSelectionTextFieldProvider
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.OutlinedTextField
import ixlavik.ui.widgets.SearchField
import ixlavik.utils.filterResults

/**
 * The user's fits that match the search text, with the pinned searches; choosing a fit opens it
 * through [LocalFitOpener], and each fit's context menu holds the actions on it. [openFitHandle]
 * is the fit the window shows.
 */
@Composable
fun FitList(openFitHandle: FitHandle?, modifier: Modifier = Modifier) {
    // Both come from the global context rather than from parameters, so every FitList works on the
    // same fits and pinned searches.
    val settings = IxlavikContext.settings
    val fits = IxlavikContext.fits
    // The search text lives only in this composition. Leaving it resets the search to empty, which
    // shows every fit.
    var searchText by remember { mutableStateOf("") }
    var showNewFitDialog by remember { mutableStateOf(false) }
    // The fits are changed in the list's scope, which outlives the dialogs and the rows
    val coroutineScope = rememberCoroutineScope()
    // One import and export helper serves both the buttons at the bottom and every row's context
    // menu.
    val importExport = rememberFitsImportExport()
    Column(modifier) {
        Row(
            modifier = Modifier.padding(
                start = IxlavikTheme.spacing.horizontalEdgeMargin,
                end = IxlavikTheme.spacing.xsmall,
                top = IxlavikTheme.spacing.verticalEdgeMargin,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SearchField(
                text = searchText,
                placeholder = "Search fits, #tags",
                onTextChanged = { searchText = it },
                modifier = Modifier.weight(1f).testTag(FitListTestTags.SearchField),
            )
            // The pin stores the trimmed text and is enabled only when that text is non-blank and
            // not yet pinned. For example, "  #pvp " pins "#pvp" once, and the button stays
            // disabled until the text changes.
            IconButton(
                onClick = { settings.pinnedFitSearches += searchText.trim() },
                enabled = searchText.isNotBlank() && (searchText.trim() !in settings.pinnedFitSearches),
                modifier = Modifier.tooltip("Pin this search"),
                content = ComposableSingletonsFitList_desktop.pushPinIcon,
            )
        }
        // The chip row takes no space until at least one search is pinned.
        if (settings.pinnedFitSearches.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.xsmall),
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
                verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
            ) {
                // Clicking a chip replaces the search text with it. Closing a chip removes that
                // exact string from the pins and leaves the current search untouched.
                for (pinnedSearch in settings.pinnedFitSearches) {
                    CloseableChip(
                        text = pinnedSearch,
                        onClose = { settings.pinnedFitSearches -= pinnedSearch },
                        modifier = Modifier.clickable { searchText = pinnedSearch },
                    )
                }
            }
        }
        // A blank search, spaces included, shows fits.handles unfiltered; any other text,
        // untrimmed, is passed to fits.search.
        val shownFits = if (searchText.isBlank()) fits.handles else fits.search(searchText)
        androidx.compose.foundation.lazy.LazyColumn(Modifier.weight(1f).padding(top = IxlavikTheme.spacing.small)) {
            // Keying rows by fitId keeps each row's remembered menu state with its fit when the
            // list is filtered or reordered; LazyColumn requires these keys to be unique.
            items(shownFits, key = { it.fitId }) { fitHandle ->
                FitListRow(fitHandle, isOpen = fitHandle == openFitHandle, coroutineScope, importExport)
            }
        }
        Row(
            modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        ) {
            // This only raises the flag; the dialog itself is composed after the column, over the
            // panel.
            IxlavikTheme.RaisedButtonWithText(text = "New Fit", onClick = { showNewFitDialog = true })
            // Each item gets closeMenu, so choosing an import also closes the menu.
            MenuButton(ComposableSingletonsFitList_desktop.importButton) { closeMenu ->
                MenuItem("Import from Pyfa…", ComposableSingletonsFitList_desktop.importFromPyfaIcon, onCloseMenu = closeMenu, action = importExport::importFromPyfa)
                MenuItem("Import from File…", ComposableSingletonsFitList_desktop.importFromFileIcon, onCloseMenu = closeMenu, action = importExport::importFromFile)
                MenuItem("Paste Fits", ComposableSingletonsFitList_desktop.pasteIcon, onCloseMenu = closeMenu, action = importExport::pasteFits)
            }
            MenuButton(ComposableSingletonsFitList_desktop.exportButton) { closeMenu ->
                MenuItem("Export Fits to File…", ComposableSingletonsFitList_desktop.shareIcon, onCloseMenu = closeMenu) {
                    // Exports shownFits, the filtered list, not every fit. With the search "#pvp",
                    // only the fits that search matched are written.
                    importExport.exportToFile(shownFits)
                }
            }
        }
    }
    // The dialog is given the list's coroutine scope, so the fit it creates is still saved and
    // opened after the dialog leaves composition.
    if (showNewFitDialog) {
        NewFitDialog(coroutineScope, onDismiss = { showNewFitDialog = false })
    }
}

/**
 * The test tags of the fit list's parts.
 */
object FitListTestTags {
    const val SearchField = "fit-list-search"
    const val NewFitShipField = "new-fit-ship"
    const val NewFitNameField = "new-fit-name"
    /**
     * Set on the text field of FitTextEditDialog for both the rename and the tag edit.
     */
    const val FitNameField = "fit-name"
    /**
     * The fit id makes each row's tag distinct; for example, fit 17 gets "fit-list-row-17".
     */
    fun row(fitHandle: FitHandle) = "fit-list-row-${fitHandle.fitId}"
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FitListRow(fitHandle: FitHandle, isOpen: Boolean, coroutineScope: CoroutineScope, importExport: FitsImportExport) {
    val fitOpener = LocalFitOpener.current
    // Null when the ship type is unknown to the game data. The row then has no icon, its subtitle
    // holds only tags, and Ship Info is disabled.
    val shipType = IxlavikContext.eveData.shipTypeOrNull(fitHandle.shipTypeId)
    // One menu state per row, remembered under the row's fitId key.
    val contextMenuState = remember { DropdownMenuState() }
    Box {
        // Highlighted only for the fit this window has open. A click opens the fit here when the
        // opener allows it, otherwise in a secondary window; a double click always uses a
        // secondary window. The context-menu gesture opens the menu with the value the gesture
        // hands over.
        SelectableBox(
            isSelected = isOpen,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(FitListTestTags.row(fitHandle))
                .combinedClickable(
                    onDoubleClick = { fitOpener.openFitInSecondaryWindow(fitHandle) },
                    onClick = {
                        if (fitOpener.canOpenFitsInCurrentWindow)
                            fitOpener.openFitInCurrentWindow(fitHandle)
                        else
                            fitOpener.openFitInSecondaryWindow(fitHandle)
                    },
                )
                .onOpenContextMenuGesture { contextMenuState.status = DropdownMenuState.Status.Open(it) },
        ) {
            Row(
                modifier = Modifier.padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.xxsmall),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
            ) {
                if (shipType != null)
                    Icons.EveItemType(shipType, Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize))
                Column {
                    Text(fitHandle.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The ship name comes first, then each tag with a # prefix, separated by two
                    // spaces. For example, ship "Frigate" with tags [pvp, solo] gives "Frigate
                    // #pvp  #solo".
                    Text(
                        text = (listOfNotNull(shipType?.name) + fitHandle.tags.map { "#$it" }).joinToString("  "),
                        style = IxlavikTheme.textStyles.detailedText(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The menu shares the row's Box, so it is placed relative to this row.
        FitContextMenu(fitHandle, shipType, contextMenuState, coroutineScope, importExport)
    }
}

/**
 * The actions on a fit of the list.
 */
@Composable
private fun FitContextMenu(
    fitHandle: FitHandle,
    shipType: ShipType?,
    state: DropdownMenuState,
    coroutineScope: CoroutineScope,
    importExport: FitsImportExport,
) {
    val fits = IxlavikContext.fits
    val fitOpener = LocalFitOpener.current
    val windowManager = LocalIxlavikWindowManager.current
    val dialogs = LocalStandardDialogs.current
    // Records which text dialog is open for this fit; null means none. A menu item setting it
    // makes the let below compose FitTextEditDialog.
    var editedText: FitTextEdit? by remember { mutableStateOf(null) }
    ContextMenu(state) {
        // Local helper, so every item closes the menu by setting the shared state to Closed.
        @Composable
        fun item(text: String, icon: @Composable () -> Unit, enabled: Boolean = true, action: () -> Unit) =
            MenuItem(text = text, icon = icon, enabled = enabled, onCloseMenu = { state.status = DropdownMenuState.Status.Closed }, action = action)

        item("Open in New Window", ComposableSingletonsFitList_desktop.openInNewIcon) {
            fitOpener.openFitInSecondaryWindow(fitHandle)
        }
        // Enabled only when the ship type is known, so the !! below is reached only as long as
        // MenuItem never runs the action of a disabled item.
        item("Ship Info", ComposableSingletonsFitList_desktop.itemInfoIcon, enabled = shipType != null) {
            windowManager.showItemInfoWindow(shipType!!)
        }
        item("Copy", ComposableSingletonsFitList_desktop.copyIcon) {
            importExport.copyToClipboard(fitHandle)
        }
        item("Copy with Options…", ComposableSingletonsFitList_desktop.copyWithOptionsIcon) {
            importExport.copyToClipboardWithOptions(fitHandle)
        }
        item("Rename…", ComposableSingletonsFitList_desktop.editIcon) {
            editedText = FitTextEdit.Name
        }
        item("Edit Tags…", ComposableSingletonsFitList_desktop.hashtagIcon) {
            editedText = FitTextEdit.Tags
        }
        item("Duplicate", ComposableSingletonsFitList_desktop.duplicateIcon) {
            // Launched in the list's scope. The copy is named "<name> copy" (for example, "Brawler
            // copy") and is then opened in the current window.
            coroutineScope.launch {
                fitOpener.openFitInCurrentWindow(fits.copy(fitHandle, "${fitHandle.name} copy"))
            }
        }
        item("Delete", ComposableSingletonsFitList_desktop.deleteIcon) {
            // Nothing is removed until the user confirms; the removal is then launched in the
            // list's scope with a one-element list.
            dialogs.showConfirmDialog(
                text = "Delete the fit \"${fitHandle.name}\"?",
                confirmButtonText = "Delete",
                onConfirm = { coroutineScope.launch { fits.remove(listOf(fitHandle)) } },
            )
        }
    }
    editedText?.let { edit ->
        FitTextEditDialog(edit, fitHandle, onDismiss = { editedText = null })
    }
}

/**
 * The texts of a fit that the list (and the fit editor) edits: its name, and its tags (as words).
 */
internal enum class FitTextEdit(val title: String, val get: (FitHandle) -> String, val set: (FitHandle, String) -> Unit) {
    /**
     * Renaming trims the text, so "  Brawler " is stored as "Brawler".
     */
    Name("Rename Fit", { it.name }, { fitHandle, text -> IxlavikContext.fits.rename(fitHandle, text.trim()) }),
    /**
     * Tags are shown space-separated and parsed back by toTags. For example, "#pvp, solo  #pvp"
     * splits on spaces and commas into "#pvp", "", "solo", "", "#pvp"; dropping # and empty parts
     * and then duplicates leaves [pvp, solo].
     */
    Tags("Edit Fit Tags", { it.tags.joinToString(" ") }, { fitHandle, text -> IxlavikContext.fits.setTags(fitHandle, text.toTags()) }),
}

/**
 * The tags in a text: its words, without a leading `#`.
 */
private fun String.toTags() = split(' ', ',').map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }.distinct()

@Composable
internal fun FitTextEditDialog(edit: FitTextEdit, fitHandle: FitHandle, onDismiss: () -> Unit) {
    // Filled from the fit once, when the dialog enters composition; changes to the fit made while
    // it is open do not reach the field.
    var text by remember { mutableStateOf(edit.get(fitHandle)) }
    // Only confirming writes through edit.set; cancelling leaves the fit as it was.
    InnerDialog(
        title = edit.title,
        confirmText = "OK",
        dismissText = "Cancel",
        onConfirm = { edit.set(fitHandle, text) },
        onDismiss = onDismiss,
    ) {
        IxlavikTheme.OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag(FitListTestTags.FitNameField),
        )
    }
}

/**
 * Asks for the ship (legal in the active tournament) and the name of a new fit, which is then
 * tagged for the active tournament and opened.
 */
@Composable
private fun NewFitDialog(coroutineScope: CoroutineScope, onDismiss: () -> Unit) {
    val eveData = IxlavikContext.eveData
    val fitOpener = LocalFitOpener.current
    // Null when no tournament is active, in which case every ship counts as legal below.
    val rules = IxlavikContext.tournaments.activeRules
    // The name lookup is built once per dialog; if two ship types share a name, associateBy keeps
    // the last one.
    val shipTypeByName = remember { eveData.shipTypes.associateBy { it.name } }
    // Recomputed when the active rules change, so suggestions offer only ships the tournament
    // allows.
    val autoSuggest = remember(rules) {
        filterResults(IxlavikContext.autoSuggest.shipTypes) { rules?.isItemLegal(it) ?: true }
    }
    // Stays null until a ship is picked, which keeps Create disabled.
    var shipType: ShipType? by remember { mutableStateOf(null) }
    var name by remember { mutableStateOf("") }
    InnerDialog(
        title = "New Fit",
        confirmText = "Create",
        dismissText = "Cancel",
        confirmEnabled = shipType != null,
        onConfirm = {
            val ship = shipType ?: return@InnerDialog
            coroutineScope.launch {
                // A blank name falls back to the ship's name, so an empty field with ship
                // "Frigate" makes a fit named "Frigate". The tags come from settings.newFitTags().
                val fitHandle = IxlavikContext.fits.newFit(name.ifBlank { ship.name }, ship, IxlavikContext.settings.newFitTags())
                fitOpener.openFitInCurrentWindow(fitHandle)
            }
        },
        onDismiss = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            // onSuggestedItemSelected does nothing; only onItemSelected sets the ship. The same
            // legality rule as the suggestions is applied to the typed item.
            ItemSelectionField(
                itemTypeByName = shipTypeByName,
                modifier = Modifier.fillMaxWidth().testTag(FitListTestTags.NewFitShipField).requestInitialFocus(),
                autoSuggest = autoSuggest,
                onItemSelected = { shipType = it },
                onSuggestedItemSelected = {},
                isLegalItem = { rules?.isItemLegal(it) ?: true },
                textFieldProvider = ItemSelectionTextFieldProvider.OutlinedTextField(label = { Text("Ship") }, placeholder = null),
            )
            // The placeholder shows the ship's name, which is the name the fit gets if this field
            // stays blank.
            IxlavikTheme.OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Fit name") },
                placeholder = { Text(shipType?.name ?: "") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag(FitListTestTags.NewFitNameField),
            )
        }
    }
}

/**
 * A button, drawn by [button], that opens a menu of [items].
 */
@Composable
private fun MenuButton(button: @Composable (onClick: () -> Unit) -> Unit, items: @Composable ColumnScope.(closeMenu: () -> Unit) -> Unit) {
    // Each MenuButton keeps its own expanded flag. The button is handed a lambda that opens the
    // menu, and the items get one that closes it.
    var expanded by remember { mutableStateOf(false) }
    Box {
        button { expanded = true }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            items { expanded = false }
        }
    }
}
