/*
 * Edits a tournament composition as a grid of ship rows, checks each ship and its fit against the
 * tournament's rules, and offers selectors for ship types and fits. CompositionEditor draws one
 * ShipSlotRow per ship plus a trailing row for adding, followed by a utilities summary and a note
 * field. Every change to the ships goes through setShip, which writes a new list back to the
 * composition. Each row loads its fit from the ship's fit id, flags rule violations and, while
 * editing, swaps in ShipTypeSelector or FitSelector, both built on SelectorTextField.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import compose.input.onKeyShortcut
import compose.utils.requestInitialFocus
import compose.widgets.AutoSuggestTextField
import compose.widgets.IconButton
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SimpleGrid
import compose.widgets.SingleItemSelectionModel
import compose.widgets.moveSelectionWithKeys
import compose.widgets.rememberSingleItemSelectionModel
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.ShipType
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fits.isFlagship
import ixlavik.fitting.Fit
import ixlavik.tournaments.Composition
import ixlavik.tournaments.TournamentRules
import ixlavik.tournaments.isBoosterLegal
import ixlavik.tournaments.isChargeLegal
import ixlavik.tournaments.isDroneLegal
import ixlavik.tournaments.isImplantLegal
import ixlavik.tournaments.isModuleLegal
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.base
import ixlavik.ui.fiteditor.SlotContextAction
import ixlavik.ui.widgets.SlotRow
import kotlinx.coroutines.launch
import ixlavik.ui.tournaments.ComposableSingletonsCompositionEditor as Lambdas

/**
 * Widths of the five grid columns, in cell order: active state, amount, ship type, fit and
 * utilities.
 */
private val ColumnWidths = listOf(36.dp, 96.dp, 220.dp, 220.dp, 300.dp)

/**
 * Shortcuts for the row context actions in ShipSlotRow.
 */
private val EditFitKeyShortcut = KeyShortcut(KeyboardModifierMatcher.Alt, PhysicalKey.enter)
private val ToggleActiveKeyShortcut = KeyShortcut(PhysicalKey(Key.Spacebar)) + KeyShortcut(PhysicalKey(Key.T))
private val ClearSlotKeyShortcut = KeyShortcut(PhysicalKey(Key.Delete)) + KeyShortcut(PhysicalKey(Key.Backspace))

/**
 * Why the ship, or an item of its fit, is not allowed by the tournament's [rules]; null if they
 * are.
 */
internal fun EveData.illegalityInTournamentReason(rules: TournamentRules?, shipType: ShipType, fit: Fit?): String? {
    // Without rules, nothing is reported.
    if (rules == null) return null
    // Checks run in a fixed order: the ship type, then modules, loaded charges, drones, implants
    // and boosters, and the first illegal item wins. An illegal hull with an illegal module is
    // therefore reported as the hull, and without a fit only the hull is checked.
    val illegalItem: EveItemType? = when {
        !rules.isItemLegal(shipType) -> shipType
        fit == null -> null
        else -> fit.modules.all.firstOrNull { !isModuleLegal(rules, it.type, shipType, fit.isFlagship) }?.type
            ?: fit.modules.all.firstNotNullOfOrNull { module ->
                module.loadedCharge?.type?.takeIf { !isChargeLegal(rules, it, module.type) }
            }
            ?: fit.drones.all.firstOrNull { !isDroneLegal(rules, it.type) }?.type
            ?: fit.implants.fitted.firstOrNull { !isImplantLegal(rules, it.type) }?.type
            ?: fit.boosters.fitted.firstOrNull { !isBoosterLegal(rules, it.type) }?.type
    }
    return illegalItem?.let { "${it.name} is not allowed in the tournament" }
}

/**
 * Edits the ships of a composition, a row each (and an empty row to add one), above the summary of
 * its utilities and its note.
 */
@Composable
fun CompositionEditor(initialComp: Composition, modifier: Modifier) {
    val composition = initialComp
    val exporter = rememberCompositionExporter()
    val snackbarHostState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    val ships = composition.ships
    // One more selectable index than there are ships; with 3 ships the range is 0..3, and index 3
    // is the "Add ship" row.
    val selection = rememberSingleItemSelectionModel(selectableRange = 0..ships.size)

    Column(
        modifier
            .onKeyShortcut(CopyCompositionToClipboardKeyShortcut) { exporter.copyToClipboard(composition) }
            .onKeyShortcut(ApplyCrossFitFriendlyEffectsKeyShortcut) {
                // Applying effects runs in a coroutine from the editor's scope and reports through
                // the snackbar host.
                coroutineScope.launch {
                    applyCrossShipAssistiveEffects(IxlavikContext.eveData, composition, snackbarHostState)
                }
            }
            .verticalScroll(rememberScrollState())
            .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
    ) {
        SimpleGrid(
            columnWidths = ColumnWidths,
            selectable = selection,
            modifier = Modifier.moveSelectionWithKeys(selection),
        ) {
            // Inclusive range: getOrNull yields null for the last index, which makes that row the
            // add row.
            for (index in 0..ships.size) {
                inRow(index) {
                    ShipSlotRow(composition, index, ships.getOrNull(index), selection)
                }
            }
        }

        Text("Utilities", style = IxlavikTheme.textStyles.mediumHeading)
        // With no counts, the summary shows "None".
        val utilityCounts = compositionUtilityCounts(composition)
        if (utilityCounts.isEmpty())
            Text("None", Modifier.alpha(ContentAlpha.medium))
        else
            UtilitySummaryLines(utilityCounts)

        // Each keystroke writes straight to the composition's note.
        IxlavikTheme.TextField(
            value = composition.note,
            onValueChange = { composition.note = it },
            modifier = Modifier.fillMaxWidth(),
            label = Lambdas.notesLabel,
            minLines = 3,
        )
    }
}

/**
 * Replaces the ship at [index] (past the end, adds it); a null ship leaves an empty slot, and empty
 * slots at the end are dropped.
 */
private fun Composition.setShip(index: Int, ship: Composition.Ship?) {
    // index must be in 0..size, where size appends. Trailing nulls are dropped, so clearing slot 1
    // of [A, B, null] gives [A, null, null] and then [A], while clearing a middle slot of a longer
    // list keeps an empty slot.
    ships = ships.toMutableList().apply { if (index == size) add(ship) else set(index, ship) }.dropLastWhile { it == null }
}

@Composable
private fun compose.widgets.GridScope.ShipSlotRow(
    composition: Composition,
    index: Int,
    ship: Composition.Ship?,
    selection: SingleItemSelectionModel,
) {
    // Both the handle and the fit are null when the ship has no fit id.
    val fitHandle = ship?.fitId?.let(IxlavikContext.fits::handleById)
    val fit = fitHandle?.let(IxlavikContext.fits::engineFitOf)
    var editingFit by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val selected = selection.isIndexSelected(index)
    // Focus follows selection unless a fit is being edited, and the onFocusChanged below selects
    // this index on focus, so keyboard selection and focus stay together; ship is a key so that
    // focus returns after the row changes.
    LaunchedEffect(selected, ship, editingFit) {
        if (selected && !editingFit) focusRequester.requestFocus()
    }
    // Empty rows are never checked.
    val illegalityReason = ship?.let {
        IxlavikContext.eveData.illegalityInTournamentReason(composition.tournament.descriptor.rules, it.shipType, fit)
    }

    // Empty rows, and rows whose fit is being edited, offer no context actions.
    SlotRow(
        modifier = Modifier
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.hasFocus) selection.selectIndex(index) },
        contextActions = if ((ship == null) || editingFit) emptyList() else listOf(
            SlotContextAction("Edit Fit", keyShortcut = EditFitKeyShortcut) { editingFit = true },
            SlotContextAction("Toggle Active State", keyShortcut = ToggleActiveKeyShortcut) {
                composition.setShip(index, ship.copy(active = !ship.active))
            },
            SlotContextAction("Clear Slot", icon = { Icons.Delete() }, keyShortcut = ClearSlotKeyShortcut) {
                // Clearing passes null, so trailing empty rows vanish through setShip.
                composition.setShip(index, null)
            },
        ),
        illegalFittingReason = illegalityReason,
        editorRow = { onEditingCompleted ->
            emptyCell(0)
            emptyCell(1)
            cell(2, colSpan = 2) {
                // Spans the ship and fit columns. Choosing the current type only ends editing,
                // while a new type keeps the amount and active flag (true for a new ship) but
                // drops the fit id, since a fit's handle is tied to a ship type.
                ShipTypeSelector(
                    initialShipType = ship?.shipType,
                    rules = composition.tournament.descriptor.rules,
                    onShipTypeSelected = { shipType ->
                        if (shipType != ship?.shipType)
                            composition.setShip(index, Composition.Ship(shipType, ship?.amount, fitId = null, active = ship?.active ?: true))
                        onEditingCompleted()
                    },
                    onCancel = onEditingCompleted,
                )
            }
        },
    ) {
        // Only the last index is the add row; a null inside the list is an empty slot. The return
        // skips the remaining cells.
        if (ship == null) {
            emptyCell(0)
            emptyCell(1)
            cell(2, colSpan = 3) {
                Text(if (index == composition.ships.size) "Add ship" else "Empty slot", Modifier.alpha(ContentAlpha.disabled))
            }
            return@SlotRow
        }
        cell(0) {
            Icons.ItemEnabledState(
                ship.active,
                Modifier.clickable { composition.setShip(index, ship.copy(active = !ship.active)) }
            )
        }
        cell(1) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The amount never goes below 1 through this button, because decreasing is
                // disabled at 1; increasing has no limit here.
                IconButton(
                    onClick = { composition.setShip(index, ship.copy(amount = ship.amountOrOne - 1)) },
                    enabled = ship.amountOrOne > 1,
                    content = Lambdas.removeIcon,
                )
                Text(ship.amountOrOne.toString(), Modifier.padding(horizontal = IxlavikTheme.spacing.xsmall))
                IconButton(
                    onClick = { composition.setShip(index, ship.copy(amount = ship.amountOrOne + 1)) },
                    content = Lambdas.addIcon,
                )
            }
        }
        cell(2) {
            Row { Lambdas.shipTypeIconAndShortName(this, ship.shipType, ship.shipType.name) }
        }
        cell(3) {
            if (editingFit) {
                // Choosing "None" passes a null handle, which clears the fit id.
                FitSelector(
                    shipType = ship.shipType,
                    initialFitHandle = fitHandle,
                    onFitSelected = {
                        composition.setShip(index, ship.copy(fitId = it?.fitId))
                        editingFit = false
                    },
                    onCancel = { editingFit = false },
                )
            } else {
                // Dimmed when no fit was loaded.
                Row(Modifier.alpha(if (fit == null) ContentAlpha.disabled else 1f)) {
                    Lambdas.fitNameOrNone(this, fitHandle, "")
                }
            }
        }
        cell(4) {
            if (fit != null)
                // Counts this single fit once.
                UtilitySummaryFit(IxlavikContext.eveData.utilityCounts(listOf(fit to 1), Utility.fitEntries))
        }
    }
}

/**
 * The text field of an item selector; Escape calls [onCancel].
 */
@Composable
private fun SelectorTextField(value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, modifier: Modifier, onCancel: () -> Unit) {
    // Takes focus when shown, and Escape cancels the edit.
    IxlavikTheme.TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.requestInitialFocus().onKeyShortcut(Key.Escape, action = onCancel),
        singleLine = true,
    )
}

@Composable
private fun ShipTypeSelector(
    initialShipType: ShipType?,
    rules: TournamentRules?,
    onShipTypeSelected: (ShipType) -> Unit,
    onCancel: () -> Unit,
) {
    val errorBackground = IxlavikTheme.colors.base().errorBackground
    // Ships the rules forbid are still suggested, but drawn on the error background; without
    // rules, every suggestion is drawn plainly.
    AutoSuggestTextField(
        autoSuggest = IxlavikContext.autoSuggest.shipTypes,
        convertToName = ShipType::name,
        onValueChange = { },
        onSuggestionChosen = { shipType, _ -> onShipTypeSelected(shipType) },
        textFieldWidget = { value, onValueChange, modifier -> SelectorTextField(value, onValueChange, modifier, onCancel) },
        modifier = Modifier.fillMaxWidth(),
        initialValue = initialShipType,
        suggestedItemContent = Lambdas.shipTypeIconAndShortName,
        itemModifier = {
            if ((rules == null) || rules.isItemLegal(it)) Modifier.fillMaxWidth()
            else Modifier.fillMaxWidth().background(errorBackground)
        },
    )
}

@Composable
private fun FitSelector(
    shipType: ShipType,
    initialFitHandle: FitHandle?,
    onFitSelected: (FitHandle?) -> Unit,
    onCancel: () -> Unit,
) {
    // A fit matches when it is for this ship type and every space-separated word of the query
    // appears in its name, ignoring case, so "arm hac" matches "Armor HAC". "None" comes first
    // when it matches, including on an empty query, followed by matching fits in the order of the
    // fit handles.
    AutoSuggestTextField(
        autoSuggest = { query ->
            val words = query.split(' ').filter { it.isNotBlank() }
            // "None" (no fit) is suggested when nothing or part of its name is typed
            (if ("None".contains(query.trim(), ignoreCase = true)) listOf(null) else emptyList()) +
                IxlavikContext.fits.handles.filter { handle ->
                    (handle.shipTypeId == shipType.itemId) && words.all { handle.name.contains(it, ignoreCase = true) }
                }
        },
        convertToName = { it?.name.orEmpty() },
        onValueChange = { },
        onSuggestionChosen = { fitHandle, _ -> onFitSelected(fitHandle) },
        textFieldWidget = { value, onValueChange, modifier -> SelectorTextField(value, onValueChange, modifier, onCancel) },
        modifier = Modifier.fillMaxWidth(),
        initialValue = initialFitHandle,
        suggestedItemContent = Lambdas.fitNameOrNone,
    )
}
