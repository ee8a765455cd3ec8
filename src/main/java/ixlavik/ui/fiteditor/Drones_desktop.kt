/*
 * Builds the fit editor's drones section: a title row showing bandwidth and drone bay use, then
 * one row per drone group and a trailing empty row for adding a group. Each row turns user input
 * into FitEditingAction values, which are performed and appended through the editor's undo queue.
 * That input is typed text, a suggestion pick, left/right carousel keys, context menu entries or a
 * click on the active icon. Replacement actions capture the old and new group as a type, size and
 * active flag, so undo rebuilds the previous group at the same index. Carousel-driven changes
 * bundle triggerDesktopCarouselAnimation into the same undo entry, so the slot text slides on
 * perform, undo and redo.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.buildAnnotatedString
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.asDistance
import eve.data.asDroneBandwidth
import eve.data.asDroneCapacity
import eve.data.types.DroneType
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.tournaments.isDroneLegal
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.fiteditor.effects.rememberDisplayedDroneEffects
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.parseItemWithAmountText
import ixlavik.utils.withAmount

/**
 * Replaces the drone group at [index] of [fit] (a new one at the end if there's none) with one of
 * [newSize] drones of [newType] (none if null), keeping whether it's active.
 */
fun droneGroupReplacementAction(fit: Fit, index: Int, newType: DroneType?, newSize: Int): FitEditingAction? {
    // No group exists at this index when it equals the number of groups; the trailing empty row
    // uses this to add a group.
    val current = fit.drones.all.getOrNull(index)
    // Null means nothing changes, so callers append nothing. The size check compares null with an
    // Int when there is no group, so it never matches for the empty row.
    if ((current?.type == newType) && (current?.size == newSize)) return null
    // Both snapshots are taken when the action is built, so perform and revert recreate exactly
    // these states even though each replace removes and re-adds group objects.
    val old = current?.let { Triple(it.type, it.size, it.active) }
    // A replacement inherits the current group's active flag. A group added from the empty row
    // starts active.
    val new = newType?.let { Triple(it, newSize, current?.active ?: true) }
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() = replace(new)

        override fun FittingEngine.ModificationScope.revertEdit() = replace(old)

        /**
         * Removes whatever group occupies the index when run, then adds the given group at that
         * same index. A null group leaves the slot empty.
         */
        private fun FittingEngine.ModificationScope.replace(group: Triple<DroneType, Int, Boolean>?) {
            fit.drones.all.getOrNull(index)?.let { removeDroneGroup(fit, it) }
            if (group != null)
                // Passing the index keeps the new group in the old one's position. The active flag
                // is applied only after the group exists.
                setActive(fit.addDroneGroup(group.first, group.second, index), group.third)
        }
    }
}

/**
 * Flips the active flag of the group at the index, if there is one. Reverting flips it again,
 * because two flips restore the original flag.
 */
fun toggleDroneGroupActiveAction(fit: Fit, index: Int) = object : FitEditingAction {
    override fun FittingEngine.ModificationScope.performEdit() {
        fit.drones.all.getOrNull(index)?.let { setActive(it, !it.active) }
    }

    override fun FittingEngine.ModificationScope.revertEdit() = performEdit()
}

/**
 * The row of the drone group at [index] of [fit] (of a new drone group if there's none);
 * [autoSuggest] suggests the drone types.
 */
@Composable
private fun GridScope.DroneGroupRow(fit: Fit, index: Int, autoSuggest: suspend (String) -> List<DroneType>) {
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    val droneGroup = fit.drones.all.getOrNull(index)
    val testTag = TestTags.FitEditor.droneRow(index)
    // Keyed on fit, index and queue, so the lambda follows the slot this row shows. When animate
    // is false, null is passed in place of the animation trigger.
    val replace = remember(fit, index, undoQueue) {
        { type: DroneType?, size: Int, animate: Boolean ->
            droneGroupReplacementAction(fit, index, type, size)?.let {
                undoQueue.performAndAppend(ixlavik.utils.undoRedoTogether(it, triggerDesktopCarouselAnimation.takeIf { animate }))
            }
            Unit
        }
    }
    // Per-row amount, updated from the typed text and used both for the selected drone group's
    // size and in the suggestion labels.
    val amount = remember { mutableIntStateOf(1) }
    val editorRow: @Composable GridScope.GridRowScope.(() -> Unit) -> Unit = { onEditingCompleted ->
        ItemSelectorRow(
            onItemSelected = { type: DroneType -> replace(type, amount.intValue, false); onEditingCompleted() },
            onEditingCancelled = onEditingCompleted,
            autoSuggest = autoSuggest,
            itemNameFromText = { parseItemWithAmountText(droneGroup?.type?.name, it).itemName },
            itemTypeToText = { it.name.withAmount(amount.intValue) },
            onTextEntered = { amount.intValue = parseItemWithAmountText(droneGroup?.type?.name, it).amount },
            suggestedItemRow = { type, _ -> DefaultSuggestedEveItemTypeContent(type, type.name.withAmount(amount.intValue)) },
            message = "Amount x Drone name",
        )
    }
    // With no group at this index, only the add-a-group editor is offered.
    if (droneGroup == null) {
        SlotRow(
            modifier = Modifier.testTag(testTag),
            editorRow = editorRow,
            slotContent = ComposableSingletons_Drones_desktop.emptyDroneSlotRow,
        )
        return
    }
    val carousel = Carousel(rememberCarouselDroneTypes(droneGroup.type, fit, IxlavikContext.tournaments.activeRules))
    val clipboard = LocalClipboard.current
    val windowManager = LocalIxlavikWindowManager.current
    val editPriceOverrideAction = SlotContextAction.rememberEditPriceOverride(droneGroup.type)
    // A mutated type replaces the group but keeps its size.
    val mutationActions = SlotContextAction.rememberMutationActions(droneGroup.type) { replace(it, droneGroup.size, false) }
    val clear = { replace(null, 0, false) }
    // A new size of zero or less removes the group. For example, size 1 with added = -1 gives 0,
    // so clear() runs.
    val addAmount = { added: Int ->
        if (droneGroup.size + added > 0) replace(droneGroup.type, droneGroup.size + added, false) else clear()
    }
    val toggleActive = { undoQueue.performAndAppend(toggleDroneGroupActiveAction(fit, index)) }
    val tournamentRules = IxlavikContext.tournaments.activeRules
    // The fitting engine's own reason takes precedence. Tournament illegality is reported only
    // when that reason is null.
    SlotRow(
        modifier = Modifier.testTag(testTag),
        keyboardShortcuts = Modifier.carouselShortcuts(carousel, droneGroup.type) { replace(it, droneGroup.size, true) },
        contextActions = listOf(
            SlotContextAction.showInfo(windowManager, droneGroup),
            SlotContextAction.separator,
            SlotContextAction.copyToClipboard(clipboard) { "${droneGroup.type.name} x${droneGroup.size}" },
            SlotContextAction.separator,
            SlotContextAction.clear(clear),
            SlotContextAction.addOneItem(addAmount),
            SlotContextAction.removeOneItem(addAmount, deleteOnZeroAmount = true),
            SlotContextAction.toggleEnabledState(toggleActive),
            SlotContextAction.addToCargo(undoQueue, fit, droneGroup.type),
        ) + mutationActions + listOf(
            SlotContextAction.separator,
            editPriceOverrideAction,
        ),
        illegalFittingReason = droneGroup.illegalFittingReason
            ?: if (IxlavikContext.eveData.isDroneLegal(tournamentRules, droneGroup.type)) null else "${droneGroup.type.name} is illegal in the active tournament",
        editorRow = editorRow,
        slotContent = {
            cell(0) {
                // A press on the icon toggles the active flag and consumes the mouse event.
                Icons.ItemEnabledState(droneGroup.active, Modifier.onMousePress(consumeEvent = true) { toggleActive() })
            }
            cell(1) { TypeIconCellContent(droneGroup) }
            cell(2, colSpan = 3) {
                // The carousel text appends the group size to each drone type name.
                CarouselSlotContent(carousel, droneGroup.type, Modifier.fillMaxWidth()) { it.name.withAmount(droneGroup.size) }
            }
            cell(5) { Text(droneGroup.getOptimalRange(eve.data.types.ModuleOrDroneType.EffectType.Regular)?.doubleValue?.asDistance() ?: "") }
            cell(6) { ItemEffectsCell(rememberDisplayedDroneEffects(droneGroup)) }
            PriceCell(droneGroup.type, droneGroup.size)
        },
    )
}

/**
 * Within this file, plain Text calls resolve to this single-line version.
 */
@Composable
private fun Text(text: String) = androidx.compose.material.Text(text, maxLines = 1)

/**
 * The drones section: a row for each drone group, and an empty row to add one (none for ships
 * without a drone bay).
 */
@Composable
fun GridScope.DronesSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    val drones = fit.drones
    // The section is skipped, using no rows, only when the ship has no drone bay capacity and the
    // fit has no drones. Existing drones still show even with zero capacity.
    if ((drones.capacity.total <= 0) && drones.all.isEmpty()) return 0
    var row = firstRowIndex
    val errorColor = IxlavikTheme.colors.base().errorContent
    SectionTitleRow(row++, isFirst, buildAnnotatedString {
        append("Drones")
        appendSectionTitleExtraInfo {
            val (bandwidth, bandwidthValid) = drones.bandwidth.resourceUseText { value, withUnits -> value.asDroneBandwidth(withUnits) }
            val (capacity, capacityValid) = drones.capacity.resourceUseText { value, withUnits -> value.asDroneCapacity(withUnits) }
            append("  ")
            append(withValidUsageStyle("$bandwidth bandwidth", bandwidthValid, errorColor))
            append("  ")
            append(withValidUsageStyle("$capacity bay", capacityValid, errorColor))
        }
    })
    val autoSuggest = IxlavikContext.autoSuggest.rememberForDroneTypes(fit)
    // The range is inclusive, adding one empty row. For example, two groups give indices 0, 1 and
    // 2, so three slot rows plus the title row, and 4 is returned.
    for (index in 0..drones.all.size) {
        inRow(row++) { DroneGroupRow(fit, index, autoSuggest) }
    }
    // The number of grid rows used, so the caller can place the next section.
    return row - firstRowIndex
}
