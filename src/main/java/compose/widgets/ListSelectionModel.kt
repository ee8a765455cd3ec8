/*
 * Tracks which list item is selected, by index, and moves that selection in response to keys.
 * SingleItemSelectionModel keeps one index in Compose state and clamps every move to its
 * selectable range. The unmodifiable model holds no state of its own: it hands each requested
 * index to a callback and returns that callback's answer. The remember helpers keep one model per
 * composition, and moveSelectionWithKeys maps arrow, Home, End and paging keys onto the model's
 * moves.
 */
package compose.widgets

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import compose.input.onKeyShortcut

/**
 * The selection of a list's items, by index. The `select*` moves return whether the selection
 * changed.
 */
interface ListSelectionModel {
    fun isIndexSelected(index: Int): Boolean
    fun selectIndex(index: Int)
    fun deselectIndex(index: Int)
    fun clearSelection()
    fun selectPrevious(): Boolean
    fun selectNext(): Boolean
    fun selectFirst(): Boolean
    fun selectLast(): Boolean
    fun selectPreviousPage(itemsInPage: Int): Boolean
    fun selectNextPage(itemsInPage: Int): Boolean

    /** The index that keyboard moves start from. */
    val focusedIndex: Int?
}

/**
 * A selection of at most one index within [selectableRange]. A move with nothing selected
 * selects the first index.
 */
abstract class SingleItemSelectionModel(initialSelectedIndex: Int?) : ListSelectionModel {
    /**
     * Held in Compose state, so composables that read it recompose when a move changes it.
     */
    var selectedIndex: Int? by mutableStateOf(initialSelectedIndex)
    abstract val selectableRange: IntRange

    /**
     * The empty-range check must come first, because coerceIn throws on an empty range. For
     * example, with range 0..9 and 8 selected, a move to 13 clamps to 9 and returns true; a second
     * such move clamps to 9 again and returns false.
     */
    private fun select(index: Int): Boolean {
        if (selectableRange.isEmpty()) return false
        val newIndex = index.coerceIn(selectableRange)
        return (newIndex != selectedIndex).also { selectedIndex = newIndex }
    }

    override fun isIndexSelected(index: Int) = index == selectedIndex
    /**
     * Unlike the moves, an out-of-range index is ignored rather than clamped.
     */
    override fun selectIndex(index: Int) {
        if (index in selectableRange) selectedIndex = index
    }
    override fun deselectIndex(index: Int) {
        if (index == selectedIndex) selectedIndex = null
    }
    override fun clearSelection() {
        selectedIndex = null
    }
    override fun selectPrevious() = selectPreviousPage(1)
    override fun selectNext() = selectNextPage(1)
    override fun selectFirst() = select(selectableRange.first)
    override fun selectLast() = select(selectableRange.last)
    /**
     * With nothing selected, both page moves go to the first index, as the single-step moves do.
     */
    override fun selectPreviousPage(itemsInPage: Int) = select(selectedIndex?.minus(itemsInPage) ?: selectableRange.first)
    override fun selectNextPage(itemsInPage: Int) = select(selectedIndex?.plus(itemsInPage) ?: selectableRange.first)
    override val focusedIndex: Int? get() = selectedIndex
}

class RangeSingleItemSelectionModel(
    initialSelectedIndex: Int?,
    selectableRange: IntRange
) : SingleItemSelectionModel(initialSelectedIndex) {
    /**
     * Held in state so that rememberSingleItemSelectionModel can replace it on each composition.
     * Replacing it does not re-clamp an index that is already selected.
     */
    override var selectableRange by mutableStateOf(selectableRange)
}

/**
 * A selection of at most one of [items].
 */
class SingleItemListSelectionModel<T>(
    val items: List<T>,
    initialSelectedIndex: Int?
) : SingleItemSelectionModel(initialSelectedIndex) {
    /**
     * Tracks the list's current size, so an empty list makes every move return false.
     */
    override val selectableRange get() = items.indices

    /**
     * Returns null when the stored index is past the end of items.
     */
    fun selectedItem(): T? = selectedIndex?.let(items::getOrNull)

    /**
     * An item not in the list gives indexOf -1, which is outside items.indices, so the selection
     * stays as it was.
     */
    fun selectItem(item: T) = selectIndex(items.indexOf(item))
}

val NoSelectionModel: ListSelectionModel = unmodifiableSelectionModel(null, { false }, IntRange.EMPTY)

fun unmodifiableSelectionModel(
    selectedIndex: Int?,
    onSelectRequest: (Int) -> Boolean,
    selectableRange: IntRange
): ListSelectionModel = object : ListSelectionModel {
    override fun isIndexSelected(index: Int): Boolean = selectedIndex != null && index == selectedIndex
    override fun selectIndex(index: Int) {
        onSelectRequest(index)
    }

    override fun deselectIndex(index: Int) = Unit
    override fun clearSelection() = Unit
    // Without a selected index, every move returns false and never calls the callback. This also
    // keeps NoSelectionModel's empty range away from coerceIn.
    override fun selectPrevious(): Boolean =
        selectedIndex != null && onSelectRequest((selectedIndex - 1).coerceIn(selectableRange))

    override fun selectNext(): Boolean =
        selectedIndex != null && onSelectRequest((selectedIndex + 1).coerceIn(selectableRange))

    override fun selectFirst(): Boolean = selectedIndex != null && onSelectRequest(selectableRange.first)
    override fun selectLast(): Boolean = selectedIndex != null && onSelectRequest(selectableRange.last)

    override fun selectPreviousPage(itemsInPage: Int): Boolean =
        selectedIndex != null && onSelectRequest((selectedIndex - itemsInPage).coerceIn(selectableRange))

    override fun selectNextPage(itemsInPage: Int): Boolean =
        selectedIndex != null && onSelectRequest((selectedIndex + itemsInPage).coerceIn(selectableRange))

    // Null, so keyboard moves on this model have no focused index to start from.
    override val focusedIndex: Int? get() = null
}

@Composable
fun rememberSingleItemSelectionModel(
    initialSelectedIndex: Int? = null,
    minSelectableIndex: Int = 0,
    maxSelectableIndex: Int = Int.MAX_VALUE
): SingleItemSelectionModel =
    rememberSingleItemSelectionModel(
        initialSelectedIndex,
        selectableRange = minSelectableIndex..maxSelectableIndex
    )

@Composable
fun rememberSingleItemSelectionModel(
    initialSelectedIndex: Int? = null,
    selectableRange: IntRange
): SingleItemSelectionModel {
    // Built once per composition. The next line then pushes each new range into it while keeping
    // the current selection.
    val model = remember { RangeSingleItemSelectionModel(initialSelectedIndex, selectableRange) }
    model.selectableRange = selectableRange
    return model
}

@Composable
fun <T> rememberSingleItemSelectionModel(
    items: List<T>,
    initialSelectedIndex: Int? = null
): SingleItemListSelectionModel<T> =
    remember(items, items.size) { SingleItemListSelectionModel(items, initialSelectedIndex) }

fun Modifier.moveSelectionWithKeys(
    selectionModel: ListSelectionModel,
    itemsInPage: (() -> Int)? = null,
    onPreview: Boolean = false
): Modifier = onKeyShortcut(Key.DirectionUp, onPreview = onPreview) {
    selectionModel.selectPrevious()
}.onKeyShortcut(Key.DirectionDown, onPreview = onPreview) {
    selectionModel.selectNext()
}.onKeyShortcut(Key.MoveHome, onPreview = onPreview) {
    selectionModel.selectFirst()
}.onKeyShortcut(Key.MoveEnd, onPreview = onPreview) {
    selectionModel.selectLast()
}.then(
    if (itemsInPage == null) Modifier else Modifier
        .onKeyShortcut(Key.PageUp, onPreview = onPreview) {
            selectionModel.selectPreviousPage(itemsInPage())
        }
        .onKeyShortcut(Key.PageDown, onPreview = onPreview) {
            selectionModel.selectNextPage(itemsInPage())
        }
)

// One less than the visible item count, so a page move keeps one item of overlap
fun LazyListState.itemsInPage() = layoutInfo.visibleItemsInfo.size - 1
