/*
 * Shows the item types of one market group as a grid whose columns, sort order and row cells come
 * from an EveItemKind chosen from the types and the group. The kind and the sorted list are
 * computed together, and the kind supplies the header names, widths, alignments and a per-row
 * renderer. One selection model is shared by the grid, the arrow-key handling, the copy shortcut,
 * the context menu and an effect that reports each new selection to the caller. Copying, by
 * shortcut or by menu, writes the item name to the clipboard and then shows a snackbar.
 */
package ixlavik.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.input.onOpenContextMenuGesture
import compose.utils.bringIntoViewWhenSelectedWithMargins
import compose.utils.close
import compose.utils.requestFocusWhenMousePressed
import compose.utils.setText
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.SingleLineText
import compose.widgets.SnackbarHostState
import compose.widgets.ScrollShadow
import compose.widgets.ContentWithScrollbar
import compose.widgets.moveSelectionWithKeys
import compose.widgets.rememberSingleItemSelectionModel
import compose.widgets.LocalSnackbarHostState

import eve.data.EveData
import eve.data.EveItemType
import eve.data.MarketGroup
import eve.data.ModuleSlotType
import eve.data.asCalibration
import eve.data.asCpu
import eve.data.asPower
import eve.data.asVolume
import eve.data.typeid.isCapBooster
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.emptyIcon

@Composable
fun MarketGroupItemsList(
    itemTypes: List<EveItemType>?,
    marketGroup: MarketGroup?,
    onItemTypeSelected: (EveItemType) -> Unit,
    modifier: Modifier,
) {
    // A null list means no group is chosen, so a placeholder is shown and nothing else is built.
    // An empty list still goes on to an empty grid, with kind "other".
    if (itemTypes == null) {
        Box(modifier = modifier.padding(IxlavikTheme.spacing.edgeMargins)) {
            Text("No market group selected", Modifier.align(Alignment.Center))
        }
        return
    }

    val eveData = IxlavikContext.eveData
    // Keyed on both the group and the list, so the kind and the sort are redone only when one of
    // them changes.
    val (itemKind, sortedItemTypes) = remember(marketGroup, itemTypes) {
        val itemKind = with(eveData) { itemTypes.kind(marketGroup) }
        itemKind to itemTypes.sortedWith(itemKind.itemComparator(eveData))
    }

    // A plain remembered var, not observable state, so the layout callback that writes it causes
    // no recomposition. The row gesture reads it later to place the menu relative to this Column.
    var dropdownContainerCoordinates: LayoutCoordinates? = remember { null }
    Column(
        modifier = modifier.onGloballyPositioned { dropdownContainerCoordinates = it },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Held in a MutableState so the ContextMenu at the end reads the same instance that the
        // row gestures open.
        val contextMenuState = remember { mutableStateOf(DropdownMenuState()) }
        // Built over the sorted list, so the row indices used below match the selection model's
        // items.
        val itemTypeSelectionModel = rememberSingleItemSelectionModel(sortedItemTypes)

        val columnNames = itemKind.columnNames
        // Kinds with no column names get no header row, and the grid then gets the top edge margin
        // instead (see the grid's padding).
        if (columnNames != null) {
            val columnWidths = itemKind.columnWidths
            val columnAlignments = itemKind.columnAlignments
            SimpleGridHeaderRow(
                modifier = Modifier
                    .padding(ITEM_LIST_HORIZONTAL_ROW_PADDING)
                    .padding(vertical = IxlavikTheme.spacing.medium),
                getAlignment = remember(columnAlignments) { columnAlignments::get },
                columnWidths = columnWidths,
            ) {
                // A null name still takes its index as an empty cell, so the later headers stay
                // over their columns.
                columnNames.forEachIndexed { index, name ->
                    if (name == null) {
                        EmptyCell(index)
                    } else {
                        TextCell(index, name)
                    }
                }
            }
        }

        val clipboard = LocalClipboard.current
        val snackbarHostState = LocalSnackbarHostState.current
        val coroutineScope = rememberCoroutineScope()
        // The shadow and the grid use the same scrollState from this scope, so the shadows follow
        // the grid's scrolling.
        ContentWithScrollbar {
            ScrollShadow(
                scrollState = scrollState,
                topShadow = true,
                bottomShadow = true,
            )
            val columnWidths = itemKind.columnWidths
            val columnAlignments = itemKind.columnAlignments
            SimpleGrid(
                columnWidths = columnWidths,
                selectable = itemTypeSelectionModel,
                modifier = Modifier
                    .verticalScroll(scrollState)
                    .padding(top = if (columnNames == null) IxlavikTheme.spacing.verticalEdgeMargin else 0.dp)
                    .requestFocusWhenMousePressed()
                    .moveSelectionWithKeys(itemTypeSelectionModel, { 10 })
                    .onKeyShortcut(KeyShortcut.copyToClipboard) {
                        // The shortcut does nothing while no row is selected.
                        itemTypeSelectionModel.selectedItem()?.let { item ->
                            copyToClipboard(item, clipboard, coroutineScope, snackbarHostState)
                        }
                    },
                defaultRowModifier = Modifier
                    .padding(ITEM_LIST_HORIZONTAL_ROW_PADDING)
                    .height(IxlavikTheme.sizes.marketTreeItemHeight),
                getAlignment = remember(columnAlignments) { columnAlignments::get },
            ) {
                // The list index serves as the grid row index, the alternating-color index and the
                // selection position.
                sortedItemTypes.forEachIndexed { index, itemType ->
                    var rowBounds: LayoutCoordinates? = remember { null }
                    row(
                        index,
                        Modifier
                            .onGloballyPositioned { rowBounds = it }
                            .background(IxlavikTheme.colors.alternatingRowBackground(index))
                            .bringIntoViewWhenSelectedWithMargins()
                            .onOpenContextMenuGesture {
                                // The row is selected first, so the menu actions, which read the
                                // selection, act on this row. If either set of coordinates is
                                // still missing, the selection changes but the menu stays closed.
                                itemTypeSelectionModel.selectItem(itemType)
                                val container = dropdownContainerCoordinates ?: return@onOpenContextMenuGesture
                                val rowCoords = rowBounds ?: return@onOpenContextMenuGesture
                                // The gesture position is local to the row. For example, a click
                                // at (30, 10) in a row whose top is 120 below the Column's top
                                // maps to about (30, 130), where the menu opens.
                                contextMenuState.value.status = DropdownMenuState.Status.Open(
                                    container.localPositionOf(rowCoords, it)
                                )
                            }
                            .then(defaultRowModifier),
                    ) {
                        // The kind chooses which cells this row gets, matching the header columns
                        // it supplied.
                        itemKind.ItemRow(this, itemType)
                    }
                }
            }

            // snapshotFlow emits only when the selected item changes. Null is skipped, so clearing
            // the selection does not notify the caller, and picking the same item again does not
            // notify twice.
            LaunchedEffect(itemTypeSelectionModel) {
                snapshotFlow { itemTypeSelectionModel.selectedItem() }.collect { selected ->
                    if (selected != null)
                        onItemTypeSelected(selected)
                }
            }
        }

        ContextMenu(contextMenuState.value) {
            // Each action runs on the item selected when it is clicked, not on a captured item.
            // With nothing selected, the click only closes the menu.
            @Composable
            fun menuItem(
                text: String,
                icon: @Composable () -> Unit = emptyIcon,
                keyShortcut: KeyShortcut? = null,
                action: (EveItemType) -> Unit,
            ) {
                MenuItem(
                    text = text,
                    icon = icon,
                    keyShortcut = keyShortcut,
                    reserveSpaceForKeyShortcut = true,
                    onCloseMenu = contextMenuState.value::close,
                    action = {
                        itemTypeSelectionModel.selectedItem()?.let(action)
                    },
                )
            }

            // Shows the same shortcut the grid handles, so both ways of copying behave alike.
            menuItem("Copy", icon = { Icons.Copy() }, keyShortcut = KeyShortcut.copyToClipboard) { item ->
                copyToClipboard(item, clipboard, coroutineScope, snackbarHostState)
            }
        }
    }
}

/**
 * Uses the same kind detection and comparator as the grid, so callers get the order the list
 * shows. It is not cached, so the kind is redone on every call.
 */
fun List<EveItemType>.sortedForDisplay(parentMarketGroup: MarketGroup?): List<EveItemType> {
    val eveData = IxlavikContext.eveData
    val itemKind = with(eveData) { kind(parentMarketGroup) }
    return sortedWith(itemKind.itemComparator(eveData))
}

context(eveData: EveData)
/**
 * The first matching branch wins. The empty check must come first, because all{} on an empty list
 * is true and would pick rig. Rig is tested before module because rigs are modules: a list of rigs
 * plus one other module falls through to module. The type checks ignore the group, and the group
 * checks run only when no type check matches.
 */
private fun List<EveItemType>.kind(marketGroup: MarketGroup?): EveItemKind<*> {
    if (isEmpty()) return EveItemKind.other
    val marketGroups = eveData.marketGroups

    // A null group is never a descendant. Ancestry is decided by the market group tree's
    // isAncestorOf.
    fun MarketGroup?.isDescendentOf(group: MarketGroup): Boolean = with(marketGroups) {
        val descendent = this@isDescendentOf
        descendent != null && isAncestorOf(group, descendent)
    }

    return when {
        all { it is ModuleType && it.slotType == ModuleSlotType.RIG } -> EveItemKind.rig
        all { it is ModuleType } -> EveItemKind.module
        all { it is ShipType } -> EveItemKind.ship
        all { it is DroneType } -> EveItemKind.drone
        all { it is ChargeType && it.isCapBooster } -> EveItemKind.capBoosterCharge
        marketGroup.isDescendentOf(marketGroups.filaments) -> EveItemKind.filaments
        marketGroup.isDescendentOf(marketGroups.attributeEnhancers) -> EveItemKind.attributeEnhancer
        else -> EveItemKind.other
    }
}

/**
 * Columns 0 and 1 are shared by every row kind, so kind-specific cells start at index 2.
 */
@Composable
private fun GridScope.GridRowScope.IconAndNameItemCells(itemType: EveItemType) {
    cell(0) {
        Icons.EveItemType(
            itemType,
            Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize),
        )
    }
    cell(1) {
        SingleLineText(itemType.name)
    }
}

@Composable
internal fun GridScope.GridRowScope.DefaultItemCells(
    itemType: EveItemType
) {
    IconAndNameItemCells(itemType)
}

@Composable
internal fun GridScope.GridRowScope.ShipItemCells(
    shipType: ShipType
) {
    IconAndNameItemCells(shipType)
    // High, medium and low slot counts fill columns 2 to 4.
    cell(2) { Text(shipType.fitting.slots.high.toString()) }
    cell(3) { Text(shipType.fitting.slots.med.toString()) }
    cell(4) { Text(shipType.fitting.slots.low.toString()) }
}

@Composable
internal fun GridScope.GridRowScope.AttributeEnhancingImplant(
    implantType: ImplantType
) {
    IconAndNameItemCells(implantType)
    cell(2) {
        // A bonus of 3 shows as "+3", and a missing bonus leaves the cell blank.
        Text(implantType.skillLearningBonus?.let { "+$it" } ?: "")
    }
}

@Composable
internal fun GridScope.GridRowScope.ModuleItemRow(
    moduleType: ModuleType
) {
    IconAndNameItemCells(moduleType)
    cell(2) {
        Text(moduleType.slotType.slotName)
    }
    cell(3) {
        // A module with no power or CPU need gets a blank cell rather than a zero.
        Text(moduleType.powerNeed?.asPower(false) ?: "")
    }
    cell(4) {
        Text(moduleType.cpuNeed?.asCpu(false) ?: "")
    }
}

@Composable
internal fun GridScope.GridRowScope.RigItemRow(
    moduleType: ModuleType
) {
    IconAndNameItemCells(moduleType)
    cell(2) {
        // A missing calibration need leaves the cell blank.
        Text(moduleType.calibrationNeed?.asCalibration(false) ?: "")
    }
}

@Composable
internal fun GridScope.GridRowScope.CapBoosterChargeItemRow(
    chargeType: ChargeType
) {
    IconAndNameItemCells(chargeType)
    cell(2) {
        // Volume has no null case here, so every charge row shows a value.
        Text(chargeType.volume.asVolume(false))
    }
}

/**
 * The clipboard write happens at once. The snackbar is launched in the caller's composition scope
 * because showing it suspends, so it is cancelled if that composition leaves.
 */
private fun copyToClipboard(
    item: EveItemType,
    clipboard: Clipboard,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    clipboard.setText(item.name)
    coroutineScope.launch {
        snackbarHostState.showSnackbar(
            message = "Copied \"${item.name}\" to clipboard",
        )
    }
}

/**
 * Used by both the header and the data rows so that their columns line up. The end side gets an
 * extra small spacing.
 */
private val ITEM_LIST_HORIZONTAL_ROW_PADDING = PaddingValues(
    start = IxlavikTheme.spacing.horizontalEdgeMargin,
    end = IxlavikTheme.spacing.horizontalEdgeMargin + IxlavikTheme.spacing.small,
)
