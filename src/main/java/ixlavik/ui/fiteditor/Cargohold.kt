/*
 * Builds the cargohold section of the fit editor grid and the undoable edits behind it.
 * CargoholdSection lays out a title row, one CargoSlotRow per cargo item and a trailing empty row
 * for adding items, and returns how many grid rows it used. Each row's menu, editor and drag
 * gestures call a CargoSlotActions, whose lambdas build FitEditingAction objects and hand them to
 * the FitEditorUndoRedoQueue to perform and record. Actions name items by slot index and look them
 * up in fit.cargohold.contents when they run, so perform and revert depend on the contents being
 * laid out as the action expects.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import compose.utils.HSpacer
import compose.utils.tooltip
import compose.widgets.GridScope
import compose.widgets.dragRowToReorder

import eve.data.EveItemType
import eve.data.asVolume
import eve.data.typeid.isNaniteRepairPaste
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.ImplantType

import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.maxLoadedChargeAmount
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.utils.associateWithIndex
import ixlavik.tournaments.isCargoItemLegal
import ixlavik.ui.shortName
import ixlavik.ui.base
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.filterResults
import ixlavik.utils.parseItemWithAmountText
import ixlavik.utils.withAmount
import ixlavik.utils.undoRedoTogether
import ixlavik.utils.LocalCompositionCounters

/**
 * The new item goes to the slot just past the last one, e.g. index 3 when the cargohold holds 3
 * items; since nothing is removed, undoing it only removes that slot.
 */
fun addCargoItemAction(fit: Fit, itemType: EveItemType, amount: Int): FitEditingAction {
    val slotIndex = fit.cargohold.contents.size
    return CargoItemReplacement(fit, null, CargoItemInfo(slotIndex, itemType, amount))
}

fun bulkAddCargoAction(fit: Fit, itemTypesAndAmounts: Collection<Pair<EveItemType, Int>>): FitEditingAction {
    // Maps each type already in the cargohold to its slot, so an added type that is already
    // present increases that item's amount instead of taking a new slot.
    val currentItemsSlotByType = fit.cargohold.contents.map { it.type }.associateWithIndex()

    // New types get consecutive slots after the current contents: with contents [A, B] and
    // additions [(B, 5), (C, 3), (D, 2)], B edits slot 1 while C and D go to new slots 2 and 3. A
    // type not yet present but listed twice gets two new slots, since the map is not updated.
    var addedSlotIndex = fit.cargohold.contents.size
    val additionInfos = itemTypesAndAmounts.map { (type, amount) ->
        val editExistingItem = currentItemsSlotByType[type]
        val slotId = editExistingItem ?: addedSlotIndex++
        BulkCargoAdditionInfo(slotId, editExistingItem != null, type, amount)
    }

    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            additionInfos.forEach {
                if (it.editExistingItem) {
                    val existingItem = fit.cargohold.contents[it.slotIndex]
                    setAmount(existingItem, existingItem.amount + it.amount)
                } else {
                    addCargoItem(fit, it.type, it.amount, it.slotIndex)
                }
            }
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            // Reverts in reverse order so later additions are undone first; in the example D
            // leaves slot 3 before C leaves slot 2, keeping the recorded indices valid.
            additionInfos.asReversed().forEach {
                if (it.editExistingItem) {
                    val existingItem = fit.cargohold.contents[it.slotIndex]
                    // Subtracts exactly the amount that perform added, restoring the earlier
                    // amount.
                    setAmount(existingItem, existingItem.amount - it.amount)
                } else {
                    removeCargoItem(fit, fit.cargohold.contents[it.slotIndex])
                }
            }
        }
    }
}

private fun replaceCargoItemAction(fit: Fit, slotIndex: Int, itemType: EveItemType, amount: Int): FitEditingAction? {
    val existingItem = fit.cargohold.contents[slotIndex]
    // Returns null when the slot already holds this type and amount, so no empty edit enters the
    // undo history; callers skip a null result.
    if (itemType == existingItem.type && amount == existingItem.amount) return null
    // Keeps the old type and amount at the same index so undo can put the previous item back.
    return CargoItemReplacement(
        fit,
        CargoItemInfo(slotIndex, existingItem.type, existingItem.amount),
        CargoItemInfo(slotIndex, itemType, amount),
    )
}

/**
 * Only the removed side is set, so perform removes the slot and revert re-adds the item with its
 * type and amount at the same index.
 */
private fun removeCargoItemAction(fit: Fit, slotIndex: Int): FitEditingAction {
    val existingItem = fit.cargohold.contents[slotIndex]
    return CargoItemReplacement(
        fit,
        CargoItemInfo(slotIndex, existingItem.type, existingItem.amount),
        null,
    )
}

/**
 * The previous amount is captured now, while the item itself is re-read from slotIndex each time
 * the edit is performed or reverted.
 */
fun setCargoAmountAction(fit: Fit, slotIndex: Int, amount: Int): FitEditingAction? {
    val item = fit.cargohold.contents[slotIndex]
    val prevAmount = item.amount
    if (prevAmount == amount) return null

    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            setAmount(fit.cargohold.contents[slotIndex], amount)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            setAmount(fit.cargohold.contents[slotIndex], prevAmount)
        }
    }
}

fun moveCargoItemAction(fit: Fit, currentIndex: Int, newIndex: Int): FitEditingAction? {
    // Moving to the same index returns null, so no empty move is recorded.
    if (currentIndex == newIndex) return null

    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEditWithContext(ctx: FitEditorUndoRedoContext) {
            // After the move the item sits at newIndex, which is why revert looks it up there; the
            // selection follows the moved item in both directions.
            moveTo(fit.cargohold.contents[currentIndex], newIndex)
            ctx.selectionModel?.selectCargoSlot(newIndex)
        }

        override fun FittingEngine.ModificationScope.revertEditWithContext(ctx: FitEditorUndoRedoContext) {
            moveTo(fit.cargohold.contents[newIndex], currentIndex)
            ctx.selectionModel?.selectCargoSlot(currentIndex)
        }
    }
}

/**
 * Filters the suggested item types to those legal in the active tournament, if any.
 */
@Composable
private fun (suspend (String) -> List<EveItemType>).withActiveTournamentRules(): suspend (String) -> List<EveItemType> {
    // With no active tournament the source is returned as it is; otherwise the filtered function
    // is remembered per source and rules, so the same instance comes back across recompositions.
    val tournamentRules = IxlavikContext.tournaments.activeRules ?: return this
    return remember(this, tournamentRules) {
        with(IxlavikContext.eveData) {
            filterResults(this@withActiveTournamentRules) { tournamentRules.isCargoItemLegal(it) }
        }
    }
}

@Composable
private fun GridScope.GridRowScope.CargoItemSelectorRow(
    currentItem: CargoItem?,
    onItemSelected: (EveItemType, amount: Int) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val fit = LocalFit.current
    val eveData = IxlavikContext.eveData
    // Set by amountParser when the typed text holds only an amount; while true, editingFilter
    // narrows the suggestions to the current item's type.
    var editingAmountOnly by remember { mutableStateOf(false) }

    val source = IxlavikContext.autoSuggest.cargoItemTypes.withActiveTournamentRules()
    // Amount parsed from the typed text, starting at 1; it is shown in each suggestion, used for
    // its volume and price, and passed along with the selected type.
    var amount by remember { mutableIntStateOf(1) }

    val message = if (currentItem == null) {
        "Amount x Item name"
    } else {
        "Updated amount or Amount x Item name"
    }

    val marketGroups = IxlavikContext.eveData.marketGroups
    // The market groups offered for browsing; remembered without keys, so the list is built once
    // while this row stays in the composition.
    val groups = remember {
        listOf(
            marketGroups.ammoAndCharges,
            marketGroups.deployableStructures,
            marketGroups.drones,
            marketGroups.filaments,
            marketGroups.implants,
            marketGroups.boosters,
            marketGroups.rigs,
            marketGroups.shipEquipment,
            marketGroups.ships,
            marketGroups.skills,
            marketGroups.subsystems,
        )
    }

    val activeRules = IxlavikContext.tournaments.activeRules
    // Null when no tournament is active; otherwise a remembered predicate that checks each type
    // against the active rules as cargo.
    val tournamentFilter: ((EveItemType) -> Boolean)? = activeRules?.let { tournamentRules ->
        remember(eveData, tournamentRules) {
            { item: EveItemType -> with(eveData) { tournamentRules.isCargoItemLegal(item) } }
        }
    }

    // When only the amount is being edited, only the current item type is suggested
    val editingFilter = remember(currentItem) {
        { itemType: EveItemType ->
            !editingAmountOnly || itemType == currentItem?.type
        }
    }
    // Suggestions come from the tournament-filtered source, further narrowed by editingFilter.
    val autoSuggest = filterResults(source, editingFilter)

    val onSelected = remember(onItemSelected) {
        { item: EveItemType ->
            onItemSelected(item, amount)
        }
    }

    // Both parsers pass the current item's name (null in the empty row) to
    // parseItemWithAmountText; this one keeps only the item name it yields.
    val nameParser = remember(currentItem) {
        { input: String -> parseItemWithAmountText(currentItem?.name, input).itemName }
    }

    val amountText = remember {
        { item: EveItemType -> item.name.withAmount(amount) }
    }

    // Runs on entered text and stores the parsed amount and whether only an amount was given,
    // which changes what the suggestions show and which types pass.
    val amountParser = remember(currentItem) {
        { input: String ->
            val result = parseItemWithAmountText(currentItem?.name, input)
            amount = result.amount
            editingAmountOnly = result.hasAmountOnly
        }
    }

    ItemSelectorRow(
        onItemSelected = onSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        itemNameFromText = nameParser,
        itemTypeToText = amountText,
        onTextEntered = amountParser,
        suggestedItemsFooter = {
            FitEditorSuggestedItemsFooter {
                Text("Available:", maxLines = 1, overflow = TextOverflow.Ellipsis)
                HSpacer(IxlavikTheme.spacing.larger)
                // Shows the cargohold capacity still free, with the current item's volume given as
                // resourceUsed.
                val capacity = fit.cargohold.capacity
                FitResourceAvailableInAutoSuggestFooter(
                    capacity,
                    resourceUsed = currentItem?.volume,
                    formatter = remember { { value: Double -> value.asVolume(true) } },
                )
                // Reserves the price column's width so the footer lines up with suggestion rows,
                // which use the same width for their price.
                if (IxlavikContext.settings.prices.showInFitEditorSuggestedItems) {
                    Spacer(Modifier.width(IxlavikTheme.sizes.fitEditorSuggestedItemsPriceWidth))
                }
            }
        },
        suggestedItemRow = { item, _ ->
            DefaultSuggestedEveItemTypeIcon(item)
            Text(item.name.withAmount(amount), modifier = Modifier.weight(1f))
            HSpacer(IxlavikTheme.spacing.medium)
            val capacity = fit.cargohold.capacity
            ItemResourceNeedInSuggestedItemsRow(
                capacity,
                resourceNeeded = item.volume * amount,
                currentResourceUsage = currentItem?.volume,
                formatter = remember { { value: Double -> value.asVolume(true) } },
            )
            if (IxlavikContext.settings.prices.showInFitEditorSuggestedItems) {
                ItemPrice(item, amount, textAlign = TextAlign.End, modifier = Modifier.width(IxlavikTheme.sizes.fitEditorSuggestedItemsPriceWidth))
            }
        },
        message = message,
        groups = groups,
        groupName = "Cargo",
        itemTypeFilter = tournamentFilter,
        preventGroupSelection = currentItem == null,
    )
}

fun CargoItem.displayedText(): String {
    // Implants use their short name and other types their full name, so 3 items display as "3x "
    // followed by that name.
    val displayName = when (val ty = type) {
        is ImplantType -> ty.shortName()
        else -> ty.name
    }
    return "${amount}x $displayName"
}

@Composable
private fun GridScope.GridRowScope.CargoSlotContent(cargoItem: CargoItem) {
    // Columns are filled by index: icon, name text, a type-specific note, volume, then the price
    // cell.
    emptyCell(0)
    cell(1) {
        TypeIconCellContent(cargoItem)
    }
    cell(2, 3) {
        Text(
            text = cargoItem.displayedText(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    cell(5) {
        when (val type = cargoItem.type) {
            is BoosterType -> {
                // Boosters show their slot name in the note column.
                Text(type.slotName())
            }
            is ChargeType -> {
                // Keyed on the cargo item; nanite repair paste always counts as usable, other
                // charges only when some fitted module can load them.
                val canLoadCharge by remember(cargoItem) {
                    derivedStateOf {
                        with(IxlavikContext.eveData) {
                            val modules = cargoItem.fit.modules.all

                            type.isNaniteRepairPaste()
                                || modules.any { it.type.canLoadCharge(type) }
                        }
                    }
                }
                // Only an unusable charge gets a warning note; for a usable one the cell stays
                // blank.
                if (!canLoadCharge) {
                    Text(
                        modifier = Modifier.tooltip("No fitted modules can load this charge"),
                        text = "Not usable",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = IxlavikTheme.colors.base().warningContent,
                    )
                }
            }
            else -> {}
        }
    }
    cell(6) {
        Text(
            text = cargoItem.volume.asVolume(),
            maxLines = 1,
            overflow = TextOverflow.Visible,
        )
    }
    // Price for the whole stack, from the item's type and amount.
    PriceCell(cargoItem.type, cargoItem.amount)
}

/**
 * For a charge, this is the total that all fitted modules can hold when fully loaded. For example,
 * two modules holding 40 each give 80. It is 1 when no fitted module can load the charge. Any
 * other item type defaults to 1.
 */
private fun amountToAddWhenPasting(fit: Fit, itemType: EveItemType): Int {
    return when (itemType) {
        is ChargeType -> fit.modules.all.sumOf { maxLoadedChargeAmount(it.type, itemType) ?: 0 }.coerceAtLeast(1)
        else -> 1
    }
}

private fun SlotContextAction.Companion.pasteCargo(
    clipboard: Clipboard,
    fit: Fit,
    putItem: (EveItemType, Int) -> Unit,
): SlotContextAction {
    // An amount read from the clipboard is used as it is; when the text gives none, the amount
    // comes from amountToAddWhenPasting.
    return pasteFromClipboard(
        clipboard,
        parseClipboard = { cargoItemFromClipboardText(it) },
        onPaste = { (type, amount) ->
            putItem(type, amount ?: amountToAddWhenPasting(fit, type))
        },
    )
}

@Composable
private fun GridScope.CargoSlotRow(
    testTag: String,
    cargoItem: CargoItem,
    slotIndex: Int,
    actions: CargoSlotActions,
) {
    // Records a recomposition under this row's test tag when LocalCompositionCounters provides a
    // counter.
    LocalCompositionCounters.current?.recomposed(testTag)

    val fit = LocalFit.current
    val windowManager = LocalIxlavikWindowManager.current
    val clipboard = LocalClipboard.current
    val overridePriceAction = SlotContextAction.rememberEditPriceOverride(cargoItem.type)
    // The menu is rebuilt only when the fit, item, actions, clipboard or price override action
    // change.
    val contextActions = remember(fit, cargoItem, actions, clipboard, overridePriceAction) {
        listOf(
            SlotContextAction.showInfo(windowManager, cargoItem),
            SlotContextAction.separator,

            SlotContextAction.cutToClipboard(clipboard, actions.clear) {
                cargoItem.clipboardText()
            },
            SlotContextAction.copyToClipboard(clipboard) { cargoItem.clipboardText() },
            SlotContextAction.pasteCargo(clipboard, fit, actions.put),
            SlotContextAction.separator,

            SlotContextAction.moveSlotUp(actions.canMoveUp()) { actions.moveUp() },
            SlotContextAction.moveSlotDown(actions.canMoveDown()) { actions.moveSlotDown() },
            SlotContextAction.separator,

            SlotContextAction.clear(actions.clear),
            SlotContextAction.addOneItem(actions.addAmount),
            SlotContextAction.removeOneItem(actions.addAmount, deleteOnZeroAmount = true),
            SlotContextAction.separator,

            overridePriceAction,
        )
    }

    val tournamentRules = IxlavikContext.tournaments.activeRules
    // Null when the type is legal under the active rules, otherwise a message naming the item; it
    // is shown only when the item has no illegalFittingReason of its own.
    val tournamentLegality = remember(tournamentRules, cargoItem.type) {
        val itemType = cargoItem.type
        val itemIsLegal = with(IxlavikContext.eveData) { tournamentRules.isCargoItemLegal(itemType) }
        if (itemIsLegal) null else "${itemType.name} is illegal in the active tournament"
    }

    SlotRow(
        modifier = Modifier.testTag(testTag),
        dragToReorderRow = Modifier.dragCargoToReorder(cargoItem, slotIndex, actions),
        contextActions = contextActions,
        illegalFittingReason = cargoItem.illegalFittingReason ?: tournamentLegality,
        editorRow = { onEditingCompleted ->
            val onCargoItemSelected = remember(actions, onEditingCompleted) {
                { type: EveItemType, amount: Int ->
                    actions.put(type, amount)
                    // Editing is completed after the put, so the row leaves its editor once the
                    // slot is updated.
                    onEditingCompleted()
                }
            }
            CargoItemSelectorRow(cargoItem, onCargoItemSelected, onEditingCancelled = onEditingCompleted)
        },
        slotContent = { CargoSlotContent(cargoItem) },
    )
}

@Composable
private fun GridScope.EmptyCargoSlotRow(putCargo: (EveItemType, Int) -> Unit) {
    val fit = LocalFit.current
    val clipboard = LocalClipboard.current
    // The empty row's only context action is paste, which adds a new item through putCargo.
    val actions = remember(fit, putCargo, clipboard) {
        listOf(SlotContextAction.pasteCargo(clipboard, fit, putCargo))
    }
    SlotRow(
        modifier = Modifier.testTag("cargohold-row-empty"),
        contextActions = actions,
        editorRow = { onEditingCompleted ->
            val onCargoItemSelected = remember(putCargo, onEditingCompleted) {
                { type: EveItemType, amount: Int ->
                    putCargo(type, amount)
                    onEditingCompleted()
                }
            }
            CargoItemSelectorRow(null, onCargoItemSelected, onEditingCancelled = onEditingCompleted)
        },
        slotContent = ComposableSingletons_Cargohold.emptyCargoSlotRow,
    )
}

@Composable
private fun cargoholdSectionTitle(fit: Fit): AnnotatedString {
    val cargohold = fit.cargohold
    val resourceUseFormatter = remember {
        { used: Double, withUnits: Boolean -> used.asVolume(withUnits) }
    }
    // When valid is false, the capacity text is drawn in the error color.
    val (capacityUseFormatted, valid) = cargohold.capacity.resourceUseText(resourceUseFormatter)

    return buildAnnotatedString {
        append("Cargo")

        appendSectionTitleExtraInfo {
            append("  ")
            append(withValidUsageStyle("$capacityUseFormatted capacity", valid, IxlavikTheme.colors.base().errorContent))
        }
    }
}

@Composable
private fun rememberCargoSlotActions(fit: Fit, slotIndex: Int, undoRedoQueue: FitEditorUndoRedoQueue): CargoSlotActions {
    return rememberSlotActions(fit, slotIndex, undoRedoQueue) {
        // Each lambda does nothing once stale is set; clear appends the removal and
        // markStaleAction together as one undoable entry. The two lambdas after moveTo are
        // positional: canMoveBy allows an offset only if the target index is within the contents,
        // so slot 0 cannot move up and the last slot cannot move down, and the trailing one is
        // moveBy.
        CargoSlotActions(
            put = { type, amount ->
                if (!stale) {
                    replaceCargoItemAction(fit, slotIndex, type, amount)?.let {
                        undoRedoQueue.performAndAppend(it)
                    }
                }
            },

            clear = {
                if (!stale) {
                    undoRedoQueue.performAndAppend(
                        undoRedoTogether(removeCargoItemAction(fit, slotIndex), markStaleAction())
                    )
                }
            },

            addAmount = { addedAmount ->
                if (!stale) {
                    val item = fit.cargohold.contents[slotIndex]
                    // The amount never drops below 1: an item of 1 with -1 added stays at 1,
                    // setCargoAmountAction returns null and nothing is recorded.
                    val newAmount = (item.amount + addedAmount).coerceAtLeast(1)
                    setCargoAmountAction(fit, slotIndex, newAmount)?.let {
                        undoRedoQueue.performAndAppend(it)
                    }
                }
            },

            moveTo = { newIndex ->
                if (!stale) {
                    moveCargoItemAction(fit, slotIndex, newIndex)?.let {
                        undoRedoQueue.performAndAppend(it, false)
                    }
                }
            },
            { indexOffs -> slotIndex + indexOffs in fit.cargohold.contents.indices },
        ) { indexOffs ->
            if (!stale) {
                moveCargoItemAction(fit, slotIndex, slotIndex + indexOffs)?.let {
                    undoRedoQueue.performAndAppend(it, false)
                }
            }
        }
    }
}

@Composable
context(gridScope: GridScope)
private fun Modifier.dragCargoToReorder(
    cargoItem: CargoItem,
    slotIndex: Int,
    actions: CargoSlotActions,
): Modifier {
    val selectionModel = LocalSlotSelectionModel.current
    // Range of grid rows holding cargo slots, or null; dragging starts only from rows inside it.
    val cargoholdRows by remember(selectionModel) {
        selectionModel.cargoholdSlotRowsState
    }
    // draggedRowIs turns the target grid row into a slot index: with cargo rows starting at grid
    // row 10 and this slot at index 2, dropping on row 15 gives 5 and then 4 after the shift,
    // while row 11 gives 1.
    return dragRowToReorder(
        draggedItemPreview = {
            with(gridScope) {
                DraggedItemSlotRepresentation(cargoItem.displayedText())
            }
        },
        canDragFromRow = { index: Int -> cargoholdRows?.contains(index) ?: false },
        draggedRowIs = { _: Int, toRow: Int ->
            val cargoRowsRange = cargoholdRows!!
            // Rows below the dragged one shift up by one once it is removed
            val toSlotIndex = (toRow - cargoRowsRange.first).let { if (it <= slotIndex) it else it - 1 }
            actions.moveTo(toSlotIndex)
        }
    )
}

@Composable
fun GridScope.CargoholdSection(
    firstRowIndex: Int,
    isFirst: Boolean = false,
    fit: Fit,
): Int {
    // A cargohold with zero capacity takes no rows at all.
    if (fit.cargohold.capacity.total == 0.0) return 0

    var row = firstRowIndex
    // Rows are used in order: the title, one per item, then the empty row; with 3 items the
    // section returns 5.
    SectionTitleRow(row++, isFirst, cargoholdSectionTitle(fit))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    fit.cargohold.contents.forEachIndexed { index, cargoItem ->
        inRow(row++) {
            val testTag = TestTags.FitEditor.cargoholdRow(index)
            CargoSlotRow(
                testTag,
                cargoItem,
                index,
                // Keyed by the item too, so an item that takes a cleared item's row gets its own actions
                key(cargoItem) { rememberCargoSlotActions(fit, index, undoRedoQueue) },
            )
        }
    }
    inRow(row++) {
        // Adds through addCargoItemAction, so the new item takes the next slot after the existing
        // ones.
        val putCargo = remember(fit, undoRedoQueue) {
            { itemType: EveItemType, amount: Int ->
                undoRedoQueue.performAndAppend(addCargoItemAction(fit, itemType, amount))
            }
        }
        EmptyCargoSlotRow(putCargo)
    }

    return row - firstRowIndex
}

/**
 * [amount] items of [itemType] in the cargo slot [slotIndex].
 */
class CargoItemInfo(val slotIndex: Int, val itemType: EveItemType, val amount: Int)

/**
 * [amount] items of [type] added to the cargo slot [slotIndex]: to the item there, if
 * [editExistingItem], or as a new item.
 */
class BulkCargoAdditionInfo(val slotIndex: Int, val editExistingItem: Boolean, val type: EveItemType, val amount: Int)

/**
 * Replaces the [removed] cargo item (if any) with the [added] one (if any).
 */
class CargoItemReplacement(private val fit: Fit, private val removed: CargoItemInfo?, private val added: CargoItemInfo?) : FitEditingAction {

    override fun FittingEngine.ModificationScope.performEdit() = replace(removed, added)

    /**
     * Reverting swaps the roles: the added item is removed and the removed one is put back at its
     * slot.
     */
    override fun FittingEngine.ModificationScope.revertEdit() = replace(added, removed)

    /**
     * Removal comes first so that, when both sides use the same slot, the new item takes the index
     * the old one held.
     */
    private fun FittingEngine.ModificationScope.replace(old: CargoItemInfo?, new: CargoItemInfo?) {
        old?.let { removeCargoItem(fit, fit.cargohold.contents[it.slotIndex]) }
        new?.let { addCargoItem(fit, it.itemType, it.amount, it.slotIndex) }
    }
}

/**
 * The edits of a cargo slot: [put] an amount of an item type into it, [clear] it, add to its
 * amount, and move it (to an index, or by an offset).
 */
class CargoSlotActions(
    val put: (EveItemType, Int) -> Unit,
    val clear: () -> Unit,
    val addAmount: (Int) -> Unit,
    val moveTo: (Int) -> Unit,
    private val canMoveBy: (Int) -> Boolean,
    private val moveBy: (Int) -> Unit,
) {
    /**
     * Up and down are offsets of -1 and 1 passed to the index-checking canMoveBy and to moveBy.
     */
    fun canMoveUp() = canMoveBy(-1)

    fun moveUp() = moveBy(-1)

    fun canMoveDown() = canMoveBy(1)

    fun moveSlotDown() = moveBy(1)
}
