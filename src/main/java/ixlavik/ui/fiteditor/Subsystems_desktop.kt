/*
 * Builds the subsystem section of the fit editor grid, with one row per subsystem kind that shows
 * the fitted subsystem and lets the user replace it. SubsystemsSection walks the kinds and gives
 * each row its Subsystem and actions. SubsystemRow wires a carousel, keyboard shortcuts and
 * context menu actions into a SlotRow, which shows SubsystemSlotContent normally and
 * SubsystemSelectorRow while editing. The selector, shortcut and paste paths all end in
 * actions.setSubsystem, but paste first checks the ship and slot kind and reports a mismatch in a
 * snackbar instead.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.widgets.GridScope
import compose.widgets.LocalSnackbarHostState
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import kotlinx.coroutines.launch
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Subsystem
import ixlavik.ui.fiteditor.effects.displayedSubsystemFitResources
import ixlavik.ui.fiteditor.effects.rememberDisplayedSubsystemEffects
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.LocalCompositionCounters
import ixlavik.utils.onEmptyQueryReturn

@Composable
private fun ShipType.rememberAutoSuggest(
    subsystemKind: SubsystemType.Kind,
    carousel: Carousel<SubsystemType>,
): suspend (String) -> List<SubsystemType> {
    val autoSuggest = IxlavikContext.autoSuggest.subsystemTypes(this, subsystemKind)
    // The suggestion function is rebuilt only when the suggester or the carousel changes. An empty
    // query returns the carousel's items, so the user sees the full list before typing.
    return remember(autoSuggest, carousel) {
        autoSuggest.onEmptyQueryReturn { carousel.items }
    }
}

@Composable
private fun GridScope.GridRowScope.SubsystemSelectorRow(
    subsystemKind: SubsystemType.Kind,
    carousel: Carousel<SubsystemType>,
    onSubsystemSelected: (SubsystemType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val shipType = LocalFit.current.ship.type
    val autoSuggest = shipType.rememberAutoSuggest(subsystemKind, carousel)
    ItemSelectorRow(
        onItemSelected = onSubsystemSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        itemTypeToText = { subsystemSuggestionText(it) },
        suggestedItemRow = { subsystemType, _ ->
            DefaultSuggestedEveItemTypeIcon(subsystemType)
        },
        message = "${subsystemKind.displayName} Subsystem"
    )
}

@Composable
private fun GridScope.GridRowScope.SubsystemSlotContent(
    subsystem: Subsystem,
    carousel: Carousel<SubsystemType>,
) {
    // Column 0 stays empty, and column 4 is not filled here.
    emptyCell(0)
    cell(1) { TypeIconCellContent(subsystem) }
    cell(2, 3) { CarouselSlotContent(carousel, subsystem.type, Modifier.fillMaxWidth(), text = singleTextOption()) }
    cell(5) { ItemEffectsCell(subsystem.type.displayedSubsystemFitResources()) }
    cell(6) { ItemEffectsCell(rememberDisplayedSubsystemEffects(subsystem)) }
    PriceCell(subsystem.type)
}

@Composable
private fun SlotContextAction.Companion.rememberPasteSubsystem(
    clipboard: Clipboard,
    shipType: ShipType,
    subsystemKind: SubsystemType.Kind,
    setSubsystem: (SubsystemType) -> Unit,
): SlotContextAction {
    val snackbarHostState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    // Every captured value is a key, so the paste action never calls through a stale snackbar,
    // scope or slot kind.
    return remember(snackbarHostState, coroutineScope, shipType, subsystemKind, clipboard, setSubsystem) {
        pasteFromClipboard(clipboard, { subsystemFromClipboardText(it) }) { subsystemType ->
            // Only accept a subsystem of this ship that fits this slot
            val errorMessage: String? = when {
                // The ship check runs first. A subsystem for another ship that also has the wrong
                // kind reports the wrong ship type.
                subsystemType.shipId != shipType.itemId -> {
                    "Wrong ship type for subsystem ${subsystemType.name}"
                }

                subsystemKind != subsystemType.kind -> {
                    "Wrong subsystem for slot"
                }

                else -> null
            }

            if (errorMessage != null) {
                // showSnackbar suspends, so it runs in the composition's scope rather than inside
                // the paste callback.
                coroutineScope.launch {
                    snackbarHostState.showSnackbar(errorMessage)
                }
            } else {
                setSubsystem(subsystemType)
            }
        }
    }
}

@Composable
private fun GridScope.SubsystemRow(subsystem: Subsystem, actions: SubsystemActions) {
    val subsystemKind = subsystem.type.kind
    val testTag = TestTags.FitEditor.subsystemRow(subsystemKind)
    // Counters are optional. When they are present, each recomposition of this row is counted
    // under its test tag.
    LocalCompositionCounters.current?.recomposed(testTag)
    val shipType = LocalFit.current.ship.type
    val carousel = rememberSubsystemCarousel(shipType, subsystemKind)

    val clipboard = LocalClipboard.current
    val pasteAction = SlotContextAction.rememberPasteSubsystem(
        clipboard,
        subsystem.fit.ship.type,
        subsystemKind,
        setSubsystem = { actions.setSubsystem(it) }
    )
    val windowManager = LocalIxlavikWindowManager.current
    val editPriceOverrideAction = SlotContextAction.rememberEditPriceOverride(subsystem.type)

    val ship = subsystem.fit.ship
    val contextActions = remember(subsystem, ship, actions, clipboard, windowManager, editPriceOverrideAction) {
        listOf(
            SlotContextAction.showInfo(windowManager, subsystem),
            SlotContextAction.separator,
            SlotContextAction.copyToClipboard(clipboard, subsystem::clipboardText),
            pasteAction,
            SlotContextAction.separator,
            editPriceOverrideAction,
        )
    }

    SlotRow(
        modifier = Modifier.testTag(testTag),
        keyboardShortcuts = Modifier.carouselShortcuts(carousel, subsystem.type) { actions.setSubsystem(it, true) },
        contextActions = contextActions,
        illegalFittingReason = subsystem.illegalFittingReason,
        editorRow = { onEditingCompleted ->
            SubsystemSelectorRow(
                subsystemKind = subsystemKind,
                carousel = carousel,
                onSubsystemSelected = {
                    actions.setSubsystem(it)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        slotContent = { SubsystemSlotContent(subsystem, carousel) }
    )
}

@Composable
fun GridScope.SubsystemsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // A fit with no subsystem map gets no title row, and the section reports that it used zero
    // grid rows.
    val subsystemByKind = fit.subsystemByKind ?: return 0

    var rowIndex = firstRowIndex

    // The title takes the first row index, so subsystem rows start one row below it.
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Subsystems"))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    for (subsystemKind in SubsystemType.Kind.entries) {
        inRow(rowIndex++) {
            // The map must hold an entry for every kind. A missing kind throws here.
            val subsystem = subsystemByKind[subsystemKind]!!
            // Actions are remembered inside each row, so every kind keeps its own actions across
            // recompositions.
            val actions = rememberSubsystemActions(fit, undoRedoQueue)
            SubsystemRow(subsystem, actions)
        }
    }

    // This returns the number of rows used, which is one title row plus one row per kind. For
    // example, starting at row 10 with four kinds leaves rowIndex at 15, so it returns 5.
    return rowIndex - firstRowIndex
}
