/*
 * Builds the desktop fit editor: a focusable column holding a header and a scrollable grid whose
 * sections are composed in a fixed order, each taking the next block of row indices. FitEditor
 * creates a selection model, an undo/redo queue and the module slot grouping state for each fit.
 * It hands the first two to descendants through composition locals and passes the grouping state
 * to the rack sections. Requests from other parts of the window arrive through a conflated channel
 * and move the selection. Key events on the column handle undo, redo and section shortcuts before
 * arrow-key selection movement. The header's actions menu edits the fit through the undo queue or
 * opens a dialog held in local state.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import compose.utils.ModifierLocalSelected
import compose.utils.tooltip
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.moveSelectionWithKeys
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.formats.rememberFitsImportExport
import ixlavik.optimizer.FitOptimizerDialog
import ixlavik.ui.ActionsMenuButton
import ixlavik.ui.ActionsMenuScope
import ixlavik.ui.FitTextEdit
import ixlavik.ui.FitTextEditDialog
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.groupUndoRedoActions
import kotlinx.coroutines.channels.Channel

/**
 * What other parts of a window ask of the fit editor.
 */
sealed interface FitEditorInteraction {

    /**
     * Select the incoming damage section.
     */
    data object FocusIncomingDamage : FitEditorInteraction
}

/**
 * Passes [FitEditorInteraction]s to the fit editor it's given to.
 */
class FitEditorInteractionSource {

    /**
     * CONFLATED keeps only the newest interaction not yet received, so a burst of requests sent
     * before the editor collects them leaves just the last one; a request sent while no editor
     * collects stays buffered until one starts.
     */
    internal val interactions = Channel<FitEditorInteraction>(Channel.CONFLATED)

    /**
     * On a conflated channel trySend never suspends and succeeds unless the channel is closed, so
     * it can be called from any thread or callback.
     */
    fun trySend(interaction: FitEditorInteraction) = interactions.trySend(interaction)
}

/**
 * The widths of the fit editor's columns (state, icon, name, power, CPU, range, effect and price)
 * in [width]: the name column takes what the others leave.
 */
private fun columnWidths(width: Dp, showPrices: Boolean): List<Dp> {
    // Widths of the state, icon, power, CPU, range, effect and price columns, in that order;
    // hidden prices give the price column zero width, so every column keeps its index.
    val others = listOf(20.dp, 26.dp, 56.dp, 46.dp, 130.dp, 120.dp, if (showPrices) 70.dp else 0.dp)
    // E.g. 800dp with prices: the others sum to 20+26+56+46+130+120+70 = 468dp, leaving 332dp for
    // the name; at 500dp the 32dp left is raised to 160dp, so the columns then overflow the width.
    val nameWidth = (width - others.fold(0.dp, Dp::plus)).coerceAtLeast(160.dp)
    // Inserts the name width at index 2, giving eight widths whose indices match the cell indices
    // the header and rows use.
    return others.take(2) + nameWidth + others.drop(2)
}

/**
 * Undo is Command+Z; redo is Command+Y here, and the key handler also accepts Command+Shift+Z as
 * redo.
 */
private val UndoKeyShortcut = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.Z))

private val RedoKeyShortcut = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.Y))

/**
 * Focuses the row this is applied to when it becomes the selected row.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.focusWhenSelected(): Modifier = composed {
    // One requester per row, kept across recompositions, so the effect below can focus this row.
    val focusRequester = remember { FocusRequester() }
    var selected by remember { mutableStateOf(false) }
    // Keyed on selected, the effect reruns when the flag changes and requests focus only when it
    // becomes true; any exception from requestFocus is dropped rather than propagated.
    LaunchedEffect(selected) {
        if (selected) runCatching { focusRequester.requestFocus() }
    }
    // The grid provides ModifierLocalSelected per row; comparing with true makes a missing or null
    // value count as not selected.
    modifierLocalConsumer { selected = ModifierLocalSelected.current == true }.focusRequester(focusRequester)
}

/**
 * Composes a section whose title is at [firstRowIndex], and records its slot rows in [section].
 */
@Composable
private fun GridScope.Section(section: FitEditorSlotSelectionModel.Section, firstRowIndex: Int, content: @Composable GridScope.() -> Int): Int {
    // The content composes the title row and the slot rows and returns how many rows it used.
    val rowCount = content()
    // The title row is excluded: with firstRowIndex 5 and rowCount 4 the slot rows are 6..8; a
    // section with only its title, or no rows, records null.
    val slotRows = if (rowCount > 1) (firstRowIndex + 1) until (firstRowIndex + rowCount) else null
    // Written in a SideEffect so the model changes only after the composition is applied, not
    // while it runs.
    SideEffect { section.value = slotRows }
    return rowCount
}

/**
 * The editor of [fit]'s ship, modules, drones, implants, boosters, cargo, remote effects and
 * environments; [interactionSource] passes it the requests of other parts of the window.
 */
@Composable
fun FitEditor(fit: Fit, modifier: Modifier = Modifier, interactionSource: FitEditorInteractionSource? = null) {
    // Keyed on fit, so a different fit gets a fresh selection model, undo history and slot
    // grouping instead of inheriting the previous fit's.
    val selectionModel = remember(fit) { FitEditorSlotSelectionModel() }
    val coroutineScope = rememberCoroutineScope()
    // The queue's context is built around this selection model, and the queue launches its work in
    // this composition's scope.
    val undoRedoQueue = remember(fit) { FitEditorUndoRedoQueue(FitEditorUndoRedoContext(selectionModel), coroutineScope) }
    // The grouping state starts from the fit's saved editor state, which outlives this
    // composition.
    val slotGroupsState = remember(fit) { ModuleSlotGroupsState(fit, fit.savedEditorState()) }
    if (interactionSource != null) {
        // The for loop suspends on the channel for as long as the effect lives; the effect
        // restarts when the source or the selection model changes.
        LaunchedEffect(interactionSource, selectionModel) {
            for (interaction in interactionSource.interactions) {
                when (interaction) {
                    FitEditorInteraction.FocusIncomingDamage -> selectionModel.select(selectionModel.incomingDamageSection)
                }
            }
        }
    }
    CompositionLocalProvider(
        LocalFit provides fit,
        LocalFitEditorUndoRedoQueue provides undoRedoQueue,
        LocalSlotSelectionModel provides selectionModel,
    ) {
        BoxWithConstraints(modifier) {
            // Recomputed whenever the constraints or the price setting change, so the name column
            // tracks the window width.
            val columnWidths = columnWidths(maxWidth, IxlavikContext.settings.prices.showInFitEditor)
            Column(
                Modifier
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        // Ctrl and Meta both count as a command key for the Shift+Z redo and for
                        // passing key combinations through.
                        val commandPressed = event.isCtrlPressed || event.isMetaPressed
                        // Undo is tested first, then redo; other command or Alt combinations fall
                        // through to ancestors. A plain key selects the section mapped in
                        // SectionSelectionShortcuts, and a key with no mapping returns false.
                        when {
                            // Undo and redo are launched on the queue rather than run inside the
                            // key handler.
                            UndoKeyShortcut.matches(event) -> undoRedoQueue.launch { UndoShortcutAction(this).run() }
                            RedoKeyShortcut.matches(event) || (commandPressed && event.isShiftPressed && (event.key == Key.Z)) ->
                                undoRedoQueue.launch { RedoShortcutAction(this).run() }
                            commandPressed || event.isAltPressed -> return@onKeyEvent false
                            else -> selectionModel.select(SectionSelectionShortcuts[event.key]?.section?.invoke(selectionModel) ?: return@onKeyEvent false)
                        }
                        // Every branch that reaches here has handled the key, so the event is
                        // consumed.
                        true
                    }
                    .moveSelectionWithKeys(selectionModel)
                    .focusable()
            ) {
                // The header sits outside the scrolling box, so it stays visible while the grid
                // scrolls.
                FitEditorHeader(fit, columnWidths)
                // weight with fill = false lets the box take at most the remaining height, so only
                // the grid scrolls.
                Box(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    SimpleGrid(
                        columnWidths = columnWidths,
                        selectable = selectionModel,
                        defaultRowModifier = Modifier.focusWhenSelected(),
                    ) {
                        FitEditorSections(fit, selectionModel, slotGroupsState)
                    }
                }
            }
        }
    }
}

/**
 * Composes the sections in a fixed order, each starting at the running row index; the count each
 * returns advances it. The row == 0 argument is true only while no earlier section has produced
 * rows.
 */
@Composable
private fun GridScope.FitEditorSections(fit: Fit, selectionModel: FitEditorSlotSelectionModel, slotGroupsState: ModuleSlotGroupsState) {
    var row = 0
    with(selectionModel) {
        row += Section(tacticalModeSection, row) { TacticalModeSection(row, row == 0, fit) }
        row += Section(subsystemsSection, row) { SubsystemsSection(row, row == 0, fit) }
        val rackSections = listOf(highSlotsSection, mediumSlotsSection, lowSlotsSection, rigsSection)
        // rackSections is indexed by position in MODULE_RACK_ORDER, so both lists must keep the
        // order high, medium, low, rig.
        MODULE_RACK_ORDER.forEachIndexed { index, slotType ->
            row += Section(rackSections[index], row) { ModuleRackSection(row, row == 0, fit, slotType, slotGroupsState) }
        }
        row += Section(dronesSection, row) { DronesSection(row, row == 0, fit) }
        row += Section(implantsSection, row) { ImplantSection(row, row == 0, fit) }
        row += Section(boostersSection, row) { BoostersSection(row, row == 0, fit) }
        row += Section(cargoholdSection, row) { CargoholdSection(row, row == 0, fit) }
        row += Section(commandEffectsSection, row) { RemoteEffectsSection(row, fit, RemoteEffectKind.Command) }
        row += Section(hostileEffectsSection, row) { RemoteEffectsSection(row, fit, RemoteEffectKind.Hostile) }
        row += Section(friendlyEffectsSection, row) { RemoteEffectsSection(row, fit, RemoteEffectKind.Friendly) }
        row += Section(incomingDamageSection, row) { IncomingDamageSection(row, fit) }
        row += Section(environmentEffectsSection, row) { EnvironmentsSection(row, fit) }
    }
    val rowCount = row
    // The selectable range covers every row, titles included, and is set only after composition
    // succeeds.
    SideEffect { selectionModel.selectableRange = 0 until rowCount }
}

/**
 * The fit's actions menu and the key shortcuts tooltip above the column headers.
 */
@Composable
private fun FitEditorHeader(fit: Fit, columnWidths: List<Dp>) {
    // The box overlays the menu row on the header row, both aligned to the start.
    Box(contentAlignment = Alignment.CenterStart) {
        // The first three cells are empty and the labels use indices 3 to 7, matching
        // columnWidths.
        SimpleGridHeaderRow(columnWidths, Modifier.height(IxlavikTheme.spacing.xxxlarge)) {
            EmptyCell(0)
            EmptyCell(1)
            EmptyCell(2)
            TextCell(3, "Power")
            TextCell(4, "CPU")
            TextCell(5, "Range")
            TextCell(6, "Effect")
            // The price label animates in and out, while its column already has zero width when
            // prices are hidden.
            AnimatedVisibility(IxlavikContext.settings.prices.showInFitEditor) {
                TextCell(7, "Price")
            }
        }
        // Padded by the state and icon widths, so the menu starts over the name column.
        Row(Modifier.padding(start = columnWidths[0] + columnWidths[1]), verticalAlignment = Alignment.CenterVertically) {
            FitActionsMenuButton(fit)
            KeyShortcutsIcon(Modifier.padding(horizontal = IxlavikTheme.spacing.small)) {
                FitEditorKeyShortcutsTooltip()
            }
        }
    }
}

/**
 * The stored fit's handle; null for a fit that isn't stored.
 */
private fun Fit.handleOrNull(): FitHandle? = runCatching { IxlavikContext.fits.handleOf(this) }.getOrNull()

/**
 * The menu of the actions on the whole fit.
 */
@Composable
private fun FitActionsMenuButton(fit: Fit) {
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    val windowManager = LocalIxlavikWindowManager.current
    val importExport = rememberFitsImportExport()
    // Holds the dialog to show; menu callbacks set it, dismiss clears it, so at most one dialog is
    // open at a time.
    var dialog: (@Composable () -> Unit)? by remember { mutableStateOf(null) }
    val dismiss = { dialog = null }
    ActionsMenuButton("Fit Actions") {
        // Load Charges builds an action for each module that can load charges but has none, using
        // preloadedCharge. A null action, as when no charge is found, is dropped; the rest become
        // one undo step, and nothing is queued if none remain.
        FitActionsMenuItems(
            fit = fit,
            showInfo = { windowManager.showItemInfoWindow(fit.ship.type) },
            copy = importExport::copyToClipboard,
            copyWithOptions = importExport::copyToClipboardWithOptions,
            rename = { handle -> dialog = { FitTextEditDialog(FitTextEdit.Name, handle, dismiss) } },
            editTags = { handle -> dialog = { FitTextEditDialog(FitTextEdit.Tags, handle, dismiss) } },
            packForBattle = { dialog = { PackForBattleDialog(fit, dismiss) } },
            loadCharges = {
                val eveData = IxlavikContext.eveData
                val actions = fit.modules.all.filter { it.type.canLoadCharges && (it.loadedCharge == null) }.mapNotNull { module ->
                    setModulesChargeAction(fit, module.type.slotType, listOf(module.slotIndex), eveData.preloadedCharge(fit, module.type))
                }
                if (actions.isNotEmpty())
                    undoQueue.performAndAppend(groupUndoRedoActions(actions))
            },
            optimize = { dialog = { FitOptimizerDialog(fit, dismiss) } },
        )
    }
    // Composed outside the menu's content.
    dialog?.invoke()
}

/**
 * Items needing a stored fit are disabled when the fit has no handle; the handle!! calls rely on
 * that.
 */
@Composable
private fun ActionsMenuScope.FitActionsMenuItems(
    fit: Fit,
    showInfo: () -> Unit,
    copy: (FitHandle) -> Unit,
    copyWithOptions: (FitHandle) -> Unit,
    rename: (FitHandle) -> Unit,
    editTags: (FitHandle) -> Unit,
    packForBattle: () -> Unit,
    loadCharges: () -> Unit,
    optimize: () -> Unit,
) {
    // handleOrNull turns any failure of handleOf into null, e.g. for a fit that isn't stored.
    val handle = fit.handleOrNull()
    val prices = IxlavikContext.settings.prices
    menuItem("Ship Info", icon = { Icons.EveItemInfo() }, shortcut = null, onClick = showInfo)
    separator()
    menuItem("Copy to Clipboard", enabled = handle != null, icon = { Icons.Copy() }, shortcut = null) { copy(handle!!) }
    menuItem("Copy with Options", enabled = handle != null, icon = { Icons.CopyWithOptions() }, shortcut = null) { copyWithOptions(handle!!) }
    menuItem("Rename", enabled = handle != null, icon = { Icons.Edit() }, shortcut = null) { rename(handle!!) }
    menuItem("Edit Tags", enabled = handle != null, icon = { Icons.Hashtag() }, shortcut = null) { editTags(handle!!) }
    separator()
    // The label shows the action the click takes; flipping the setting also recomputes the column
    // widths and animates the price header.
    menuItem(if (prices.showInFitEditor) "Hide Prices" else "Show Prices", icon = { Icons.Prices() }, shortcut = null) {
        prices.showInFitEditor = !prices.showInFitEditor
    }
    menuItem("Pack for Battle", icon = { Icons.PackForBattle() }, shortcut = null, onClick = packForBattle)
    menuItem("Load Charges", icon = { Icons.LoadCharges() }, shortcut = null, onClick = loadCharges)
    menuItem("Optimize Fit", icon = { Icons.OptimizeFit() }, shortcut = null, onClick = optimize)
}

/**
 * An icon whose tooltip lists key shortcuts ([tooltipContent]).
 */
@Composable
fun KeyShortcutsIcon(modifier: Modifier = Modifier, tooltipContent: @Composable () -> Unit) {
    // The tooltip is attached through the modifier, so hovering the icon shows tooltipContent.
    Icon(Icons.style.Keyboard, "Key shortcuts", modifier.tooltip(content = tooltipContent))
}

/**
 * The container of an icon in a suggested item's row.
 */
@Composable
fun DefaultSuggestedIconContainer(content: @Composable () -> Unit) {
    // A fixed box of the small item icon size, with end padding separating it from the row's text.
    Box(Modifier.padding(end = IxlavikTheme.spacing.small).size(IxlavikTheme.sizes.eveTypeIconSmall)) {
        content()
    }
}

/**
 * The icon of an item type suggested in a selector row.
 */
@Composable
fun DefaultSuggestedEveItemTypeIcon(type: EveItemType) = DefaultSuggestedIconContainer {
    // fillMaxSize makes the icon take the container's fixed size.
    Icons.EveItemType(type, Modifier.fillMaxSize())
}
