/*
 * Builds a compact tree whose inner nodes are market groups and whose leaves are the item types
 * under them, reusing marketTreeNodes for trimming and MarketTreeRow for drawing. Node values are
 * typed Any, so each use casts back to MarketGroup or EveItemType by node kind.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.widgets.TreeList
import compose.widgets.TreeListNode
import compose.widgets.TreeListState
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.IxlavikContext
import ixlavik.ComposableSingletonsMainKt
import ixlavik.ui.IxlavikTheme

/**
 * A compact market tree of [groups] (under the title [groupName]) down to their items that pass
 * [itemTypeFilter]. Choosing an item passes it to [onItemTypeSelected]; choosing a group with no
 * subgroups passes it to [onMarketGroupSelected].
 */
@Composable
fun MiniMarketTree(
    groups: List<MarketGroup>,
    groupName: String,
    itemTypeFilter: (EveItemType) -> Boolean,
    onItemTypeSelected: (EveItemType) -> Unit,
    onMarketGroupSelected: (MarketGroup) -> Unit,
) {
    val eveData = IxlavikContext.eveData
    // Only inner nodes hold groups, so value is cast to MarketGroup; an item node is compared
    // through its own market group, and an item without one counts as under no group.
    val state = remember {
        TreeListState<Any> { node ->
            val group = value as MarketGroup
            when (val other = node.value) {
                is MarketGroup -> eveData.marketGroups.isAncestorOf(group, other)
                else -> eveData.marketGroups.isAncestorOf(group, (other as EveItemType).marketGroup ?: return@TreeListState false)
            }
        }
    }
    val children = remember(itemTypeFilter) {
        { value: Any ->
            val group = value as MarketGroup
            // Each group lists its filtered subgroups first and then its own passing items as
            // leaves, each part sorted by name.
            eveData.marketTreeNodes(eveData.marketGroups.childrenOf(group).sortedBy { it.name }, itemTypeFilter) +
                eveData.itemTypesByMarketGroup[group].orEmpty().filter(itemTypeFilter).sortedBy { it.name }.map { TreeListNode.Leaf(it) }
        }
    }
    val roots: List<TreeListNode<Any>> = remember(groups, itemTypeFilter) {
        // Every root is made inner, even a group without subgroups, so it can still open to show
        // its items; the roots keep the caller's order.
        eveData.marketTreeNodes(groups, itemTypeFilter).map { TreeListNode.Inner(it.value) }
    }
    Column {
        Text(groupName, style = IxlavikTheme.textStyles.caption, modifier = Modifier.padding(IxlavikTheme.spacing.xsmall))
        // Clicking a group selects it and toggles its expansion, and it is reported only if it has
        // no subgroups; clicking an item selects and reports it.
        TreeList(
            state = state,
            nodes = roots,
            getNodesForParent = children,
            inner = { node, level, isExpanded ->
                val group = node.value as MarketGroup
                MarketTreeRow(group.name, level, state.selectedNode == node, isExpanded, onClick = {
                    state.selectNode(node)
                    state.setExpanded(node, !isExpanded)
                    if (eveData.marketGroups.childrenOf(group).isEmpty())
                        onMarketGroupSelected(group)
                })
            },
            leaf = { node, level ->
                val itemType = node.value as EveItemType
                MarketTreeRow(itemType.name, level, state.selectedNode == node, null, onClick = {
                    state.selectNode(node)
                    onItemTypeSelected(itemType)
                }) {
                    // Replaces the default text content with the item's row content.
                    ComposableSingletonsMainKt.itemIconAndName(this, itemType)
                }
            },
        )
    }
}
