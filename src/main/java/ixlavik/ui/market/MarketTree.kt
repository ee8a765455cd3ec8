/*
 * Shows the market's group hierarchy as a tree you can select and navigate by keyboard, and
 * defines how a chosen group's items are laid out. marketTreeNodes trims groups to those with
 * passing items anywhere beneath them. It is called once for the roots and again for each group's
 * children when the tree list asks for them. MarketTree keeps one TreeListState for its whole
 * life, rebuilds its nodes when filterBy changes and expands everything while a filter is active.
 * It reports the selected leaf group and its filtered items through a snapshot flow; EveItemKind
 * bundles the columns, sort order and row content for one kind of item.
 */
package ixlavik.ui.market

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.utils.SelectableBox
import compose.utils.requestFocusWhenMousePressed
import compose.widgets.GridScope
import compose.widgets.SingleLineText
import compose.widgets.TreeList
import compose.widgets.TreeListNode
import compose.widgets.TreeListState
import compose.widgets.expandCollapseWithKeys
import compose.widgets.moveSelectionWithKeys
import eve.data.EveData
import eve.data.EveItemType
import eve.data.MarketGroup
import eve.data.types.ChargeType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme

/**
 * A market group with no subgroups, and its items.
 */
class MarketTreeGroupItem(val marketGroup: MarketGroup, val itemTypes: List<EveItemType>)

/**
 * The market groups of [roots] and their subgroups that hold items passing [filterBy], as tree
 * nodes; a group with items of its own and no subgroups is a leaf.
 */
internal fun EveData.marketTreeNodes(roots: List<MarketGroup>, filterBy: (EveItemType) -> Boolean): List<TreeListNode<MarketGroup>> {
    /**
     * Memoizes hasItems per group for this call, so each group's answer is worked out at most once
     * however often it is reached.
     */
    val cache = mutableMapOf<MarketGroup, Boolean>()
    fun hasItems(group: MarketGroup): Boolean = cache.getOrPut(group) {
        // A group passes if one of its own items passes, or if any subgroup passes, recursively;
        // any stops at the first hit, so a group with a passing item of its own never walks its
        // subgroups, and a group whose only passing item sits two levels down still passes through
        // its child.
        itemTypesByMarketGroup[group].orEmpty().any(filterBy) || marketGroups.childrenOf(group).any(::hasItems)
    }
    return roots.filter(::hasItems).map {
        // Leaf or inner depends on whether the group has any subgroups at all, regardless of which
        // of them pass; only the given roots become nodes, and their children come from a later
        // call with the subgroups as roots.
        if (marketGroups.childrenOf(it).isEmpty()) TreeListNode.Leaf(it) else TreeListNode.Inner(it)
    }
}


/**
 * Expands all the inner nodes of the tree below [nodes].
 */
private fun TreeListState<MarketGroup>.expandAll(nodes: List<TreeListNode<MarketGroup>>, children: (MarketGroup) -> List<TreeListNode<MarketGroup>>) {
    // Depth first: each inner node is expanded, then its children, built through the children
    // callback, are walked the same way; leaves are skipped.
    for (node in nodes.filterIsInstance<TreeListNode.Inner<MarketGroup>>()) {
        setExpanded(node, true)
        expandAll(children(node.value), children)
    }
}

/**
 * Draws one tree row: a full-width, fixed-height box that can be selected and clicked, holding an
 * arrow slot and then content, which by default is the text on one line; a null isExpanded marks a
 * row without an arrow.
 */
@Composable
internal fun MarketTreeRow(
    text: String,
    level: Int,
    isSelected: Boolean,
    isExpanded: Boolean?,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit = { SingleLineText(text) },
) {
    SelectableBox(
        isSelected = isSelected,
        modifier = Modifier.fillMaxWidth().height(IxlavikTheme.sizes.marketTreeItemHeight).clickable(onClick = onClick),
    ) {
        // The indent is the small spacing plus MarketTreeLevelIndent per level, so at level 2 it
        // is small + 32dp.
        Row(
            modifier = Modifier.padding(start = IxlavikTheme.spacing.small + MarketTreeLevelIndent * level),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall),
        ) {
            val arrowModifier = Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize * 0.75f)
            if (isExpanded != null) {
                Icon(
                    imageVector = if (isExpanded) Icons.Filled.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = if (isExpanded) "Collapse" else "Expand",
                    modifier = arrowModifier,
                )
            } else {
                // A row without an arrow keeps an empty slot of the same size, so its text lines
                // up with rows that can expand at the same level.
                Spacer(arrowModifier)
            }
            content()
        }
    }
}

private val MarketTreeLevelIndent = 16.dp

/**
 * The market's groups as a tree; only the groups with items that pass [filterBy] are shown, and
 * while [filterByIsActive], they are all expanded. Choosing a group with no subgroups passes it,
 * with its items that pass [filterBy], to [onMarketGroupItemSelected]; no group chosen (as in a new tree) passes null.
 */
@Composable
fun MarketTree(
    modifier: Modifier,
    filterBy: (EveItemType) -> Boolean,
    filterByIsActive: Boolean,
    onMarketGroupItemSelected: (MarketTreeGroupItem?) -> Unit,
) {
    val eveData = IxlavikContext.eveData
    // Created once and kept across filter changes, so selection and expansion persist; the lambda
    // checks ancestry between two nodes' groups in the market group hierarchy.
    val state = remember { TreeListState<MarketGroup> { node -> eveData.marketGroups.isAncestorOf(value, node.value) } }
    // Rebuilt whenever filterBy changes: the top-level groups (no parent), sorted by name, that
    // have passing items below them.
    val roots = remember(filterBy) {
        eveData.marketTreeNodes(eveData.marketGroups.filter { it.parentId == null }.sortedBy { it.name }, filterBy)
    }
    // Also keyed on filterBy, so the tree list receives a new function when the filter changes;
    // each call builds one group's filtered child nodes, sorted by name.
    val children = remember(filterBy) {
        { group: MarketGroup -> eveData.marketTreeNodes(eveData.marketGroups.childrenOf(group).sortedBy { it.name }, filterBy) }
    }
    // A click always selects; on an inner node it also flips expansion, so clicking the same group
    // again collapses it.
    fun select(node: TreeListNode<MarketGroup>) {
        state.selectNode(node)
        if (node is TreeListNode.Inner)
            state.setExpanded(node, !state.isExpanded(node))
    }
    TreeList(
        state = state,
        nodes = roots,
        getNodesForParent = children,
        inner = { node, level, isExpanded ->
            MarketTreeRow(node.value.name, level, state.selectedNode == node, isExpanded, onClick = { select(node) })
        },
        leaf = { node, level ->
            MarketTreeRow(node.value.name, level, state.selectedNode == node, null, onClick = { select(node) })
        },
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .requestFocusWhenMousePressed()
            .moveSelectionWithKeys(state)
            .expandCollapseWithKeys(state),
    )
    // After the tree list, which sets these roots first
    if (filterByIsActive) {
        // Keyed on roots, so each new filter result expands every inner node again while the
        // filter is active; turning the filter off does not collapse anything.
        LaunchedEffect(roots) {
            state.expandAll(roots, children)
        }
    }
    // The selected group's items follow the filter
    val currentFilterBy by rememberUpdatedState(filterBy)
    // Read through updated state, so the long-running effect below sees the newest callback and
    // filter without restarting.
    val currentOnMarketGroupItemSelected by rememberUpdatedState(onMarketGroupItemSelected)
    // Starts once; snapshotFlow emits the selection paired with the newest filter at start and
    // whenever either changes. A new tree therefore reports null first, and a selected leaf is
    // sent again with its items refiltered; selecting an inner node sends nothing, so the last
    // report stands.
    LaunchedEffect(state) {
        snapshotFlow { state.selectedNode to currentFilterBy }.collect { (node, filter) ->
            if (node == null)
                currentOnMarketGroupItemSelected(null)
            else if (node is TreeListNode.Leaf)
                currentOnMarketGroupItemSelected(MarketTreeGroupItem(node.value, eveData.itemTypesByMarketGroup[node.value].orEmpty().filter(filter)))
        }
    }
}

/**
 * The kind of the items of a market group, which decides how [MarketGroupItemsList] shows them:
 * its columns and the order of the items.
 */
class EveItemKind<T : EveItemType> private constructor(
    val columnNames: List<String?>?,
    val columnWidths: List<Dp>,
    val columnAlignments: List<Alignment.Horizontal>,
    private val comparator: (EveData) -> Comparator<T>,
    private val itemRow: @Composable GridScope.GridRowScope.(T) -> Unit,
) {

    /**
     * Widens the comparator by an unchecked cast, which holds only while every compared item is a
     * T; any other item type throws ClassCastException during comparison.
     */
    @Suppress("UNCHECKED_CAST")
    fun itemComparator(eveData: EveData): Comparator<EveItemType> = comparator(eveData) as Comparator<EveItemType>

    /**
     * The same rule applies: itemType must be a T.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun ItemRow(scope: GridScope.GridRowScope, itemType: EveItemType) = scope.itemRow(itemType as T)

    companion object {
        private val iconWidth = IxlavikTheme.sizes.marketTreeItemIconSize + IxlavikTheme.spacing.small
        private val nameWidth = 320.dp
        private val valueWidth = 90.dp

        private fun <T : EveItemType> byName(): (EveData) -> Comparator<T> = { compareBy { it.name } }

        /**
         * A kind with the icon and name columns, and then [valueColumns] aligned to the end.
         */
        private fun <T : EveItemType> kind(
            valueColumns: List<String>?,
            comparator: (EveData) -> Comparator<T>,
            itemRow: @Composable GridScope.GridRowScope.(T) -> Unit,
        ) = EveItemKind(
            columnNames = valueColumns?.let { listOf(null, "Name") + it },
            columnWidths = listOf(iconWidth, nameWidth) + List(valueColumns?.size ?: 0) { valueWidth },
            columnAlignments = listOf(Alignment.Start, Alignment.Start) + List(valueColumns?.size ?: 0) { Alignment.End },
            comparator = comparator,
            itemRow = itemRow,
        )

        val other = kind<EveItemType>(null, byName()) { DefaultItemCells(it) }
        val filaments = kind<EveItemType>(null, byName()) { DefaultItemCells(it) }
        // Drones sort by meta level, with a missing one counted as 0, and then by name; module and
        // rig use the same order.
        val drone = kind<EveItemType>(null, { compareBy<EveItemType> { it.metaLevel ?: 0 }.thenBy { it.name } }) { DefaultItemCells(it) }
        // For ship, columnNames is [null, "Name", "High", "Med", "Low"], the widths are iconWidth,
        // 320dp and three times 90dp, and the alignments are Start, Start and then End three
        // times; a kind with null valueColumns has null columnNames and only the first two
        // columns.
        val ship = kind<ShipType>(listOf("High", "Med", "Low"), byName()) { ShipItemCells(it) }
        val module = kind<ModuleType>(
            listOf("Slot", "Power", "CPU"),
            { compareBy<ModuleType> { it.metaLevel ?: 0 }.thenBy { it.name } }
        ) { ModuleItemRow(it) }
        val rig = kind<ModuleType>(listOf("Calibration"), { compareBy<ModuleType> { it.metaLevel ?: 0 }.thenBy { it.name } }) { RigItemRow(it) }
        val capBoosterCharge = kind<ChargeType>(listOf("Volume"), { compareBy<ChargeType> { it.volume }.thenBy { it.name } }) {
            CapBoosterChargeItemRow(it)
        }
        val attributeEnhancer = kind<ImplantType>(
            listOf("Bonus"),
            { compareBy<ImplantType> { it.skillLearningBonus ?: 0 }.thenBy { it.name } }
        ) { AttributeEnhancingImplant(it) }
    }
}
