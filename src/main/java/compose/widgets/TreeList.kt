package compose.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import compose.input.onKeyShortcut

sealed interface TreeListNode<out T> {
    val value: T

    /** A node that can have children. */
    data class Inner<T>(override val value: T) : TreeListNode<T>

    data class Leaf<T>(override val value: T) : TreeListNode<T>
}

/**
 * The shown nodes of a [TreeList], in display order, and the selected one; a [ListSelectionModel]
 * over the shown nodes.
 *
 * @param isDescendant whether the given node belongs under the receiver (a node also belongs under
 * itself)
 */
@Stable
class TreeListState<T>(
    private val isDescendant: TreeListNode<T>.(TreeListNode<T>) -> Boolean
) : SingleItemSelectionModel(null) {
    private class ShownNode<T>(val node: TreeListNode<T>, val level: Int)

    private val shownNodes = mutableStateListOf<ShownNode<T>>()
    internal var getNodesForParent: (T) -> List<TreeListNode<T>> = { emptyList() }

    override val selectableRange get() = shownNodes.indices

    internal fun setRoots(nodes: List<TreeListNode<T>>) {
        shownNodes.clear()
        shownNodes.addAll(nodes.map { ShownNode(it, 0) })
        selectedIndex = null
    }

    val selectedNode: TreeListNode<T>? get() = selectedIndex?.let { shownNodes.getOrNull(it)?.node }

    fun selectNode(node: TreeListNode<T>) = selectIndex(shownNodes.indexOfFirst { it.node == node })

    fun isExpanded(node: TreeListNode<T>): Boolean {
        val next = shownNodes.getOrNull(shownNodes.indexOfFirst { it.node == node } + 1) ?: return false
        return next.node != node && node.isDescendant(next.node)
    }

    /**
     * Shows or hides the children of [node], if it is shown and is an inner node.
     */
    fun setExpanded(node: TreeListNode<T>, expanded: Boolean) {
        val index = shownNodes.indexOfFirst { it.node == node }
        if (index < 0 || node !is TreeListNode.Inner || expanded == isExpanded(node)) return
        val sizeBefore = shownNodes.size
        if (expanded) {
            val level = shownNodes[index].level + 1
            shownNodes.addAll(index + 1, getNodesForParent(node.value).map { ShownNode(it, level) })
        } else {
            while (index + 1 < shownNodes.size && node.isDescendant(shownNodes[index + 1].node)) {
                shownNodes.removeAt(index + 1)
            }
        }
        // A selected hidden node passes the selection to the collapsed node
        selectedIndex?.let { if (it > index) selectedIndex = (it + shownNodes.size - sizeBefore).coerceAtLeast(index) }
    }

    @Composable
    internal fun Nodes(
        inner: @Composable (TreeListNode.Inner<T>, level: Int, isExpanded: Boolean) -> Unit,
        leaf: @Composable (TreeListNode.Leaf<T>, level: Int) -> Unit,
    ) = shownNodes.toList().forEach { shown ->
        key(shown.node) {
            when (val node = shown.node) {
                is TreeListNode.Inner -> inner(node, shown.level, isExpanded(node))
                is TreeListNode.Leaf -> leaf(node, shown.level)
            }
        }
    }
}

/**
 * A tree shown as a list: the root [nodes] and, under each expanded inner node, the nodes that
 * [getNodesForParent] gives for its value.
 */
@Composable
fun <T> TreeList(
    state: TreeListState<T>,
    nodes: List<TreeListNode<T>>,
    getNodesForParent: (parentValue: T) -> List<TreeListNode<T>>,
    inner: @Composable (TreeListNode.Inner<T>, level: Int, isExpanded: Boolean) -> Unit,
    leaf: @Composable (TreeListNode.Leaf<T>, level: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    state.getNodesForParent = getNodesForParent
    // Set after composition: a write to the shown nodes while composing loses their observation
    DisposableEffect(state, nodes) {
        state.setRoots(nodes)
        onDispose { }
    }
    Column(modifier) {
        state.Nodes(inner, leaf)
    }
}

/**
 * Right expands the selected node of [state], Left collapses it.
 */
fun Modifier.expandCollapseWithKeys(state: TreeListState<*>): Modifier =
    onKeyShortcut(Key.DirectionRight) { state.setSelectedExpanded(true) }
        .onKeyShortcut(Key.DirectionLeft) { state.setSelectedExpanded(false) }

private fun <T> TreeListState<T>.setSelectedExpanded(expanded: Boolean) {
    selectedNode?.let { setExpanded(it, expanded) }
}
