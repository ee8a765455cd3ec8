/*
 * Wraps a LazyListScope so that each item it adds is drawn inside a SelectableBox tied to a
 * ListSelectionModel. LazyColumnWithSelection builds the wrapper inside LazyColumn's content
 * lambda. item and items forward to the delegate and give each entry an index counted across all
 * calls. Sticky headers pass through unwrapped and take no index. The order of item and items
 * calls therefore fixes the indices that the selection model sees.
 */
package compose.widgets

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.input.onMousePress
import compose.utils.SelectableBox
import compose.utils.SelectionColors
import compose.utils.defaultSelectionColors

private class LazyListScopeWithSelection(
    val delegate: LazyListScope,
    val selection: ListSelectionModel,
    val selectionColors: SelectionColors,
    val drawSelectableAsFocused: (() -> Boolean)? = null
) : LazyListScope {

    // Running index of the next item added through this scope
    private var addedItemCount = 0

    /**
     * Reading isSelected through derivedStateOf means the item recomposes only when its own
     * selection result changes. The remember keys rebuild that state when the model or the index
     * changes.
     */
    @Composable
    private fun itemWrapper(
        lazyItemScope: LazyItemScope,
        itemIndex: Int,
        content: @Composable LazyItemScope.() -> Unit
    ) = with(lazyItemScope) {
        val isSelected by remember(this@LazyListScopeWithSelection.selection, itemIndex) {
            derivedStateOf {
                this@LazyListScopeWithSelection.selection.isIndexSelected(itemIndex)
            }
        }
        // drawSelectableAsFocused is invoked on each composition, or passes null when no lambda
        // was given. A mouse press selects this item's index.
        SelectableBox(
            isSelected = isSelected,
            selectionColors = this@LazyListScopeWithSelection.selectionColors,
            drawSelectableAsFocused = this@LazyListScopeWithSelection.drawSelectableAsFocused?.invoke(),
            modifier = Modifier.onMousePress { this@LazyListScopeWithSelection.selection.selectIndex(itemIndex) }
        ) {
            content()
        }
    }

    /**
     * Headers do not advance addedItemCount, so they never shift the indices of the items around
     * them.
     */
    override fun stickyHeader(key: Any?, contentType: Any?, content: @Composable LazyItemScope.(Int) -> Unit) {
        delegate.stickyHeader(
            key = key,
            contentType = contentType,
            content = content
        )
    }

    override fun item(
        key: Any?,
        contentType: Any?,
        content: @Composable LazyItemScope.() -> Unit
    ) {
        // The index is captured before the counter moves, because the lambda runs later during
        // composition, when addedItemCount would already hold the final total.
        val currentIndex = addedItemCount
        delegate.item(
            key = key,
            contentType = contentType
        ) {
            this@LazyListScopeWithSelection.itemWrapper(
                lazyItemScope = this,
                itemIndex = currentIndex,
                content = content
            )
        }
        addedItemCount += 1
    }

    override fun items(
        count: Int,
        key: ((Int) -> Any)?,
        contentType: (Int) -> Any?,
        itemContent: @Composable LazyItemScope.(index: Int) -> Unit
    ) {
        // For example, after one item, startIndex is 1, a call with count 3 yields indices 1, 2
        // and 3, and the counter becomes 4.
        val startIndex = addedItemCount
        delegate.items(
            count,
            key,
            contentType
        ) { itemWithinListIndex ->
            this@LazyListScopeWithSelection.itemWrapper(
                lazyItemScope = this,
                itemIndex = startIndex + itemWithinListIndex
            ) {
                // itemContent still receives the index within this call, not the running selection
                // index.
                itemContent(itemWithinListIndex)
            }
        }
        addedItemCount += count
    }
}

/**
 * A [LazyColumn] whose items (but not its sticky headers) can be selected through [selection]:
 * a mouse press selects an item, and selected items get the [selectionColors] background.
 */
@Composable
fun LazyColumnWithSelection(
    selection: ListSelectionModel,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    selectionColors: SelectionColors = defaultSelectionColors(),
    drawSelectableAsFocused: (() -> Boolean)? = null,
    content: LazyListScope.() -> Unit
) = LazyColumn(modifier, state) {
    // A new wrapper is built each time this lambda runs, so counting restarts at zero.
    LazyListScopeWithSelection(this, selection, selectionColors, drawSelectableAsFocused).content()
}
