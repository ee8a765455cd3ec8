package compose.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Stable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.onMousePress
import compose.utils.DragRowsToReorderHelper
import compose.utils.SelectableBox

/**
 * The index of the grid row being composed, for rows composed through [GridScope.inRow].
 */
val localRowIndex = compositionLocalOf<Int> { error("No grid row index provided") }

/**
 * A cell spanning [colSpan] columns from column [index].
 */
@Composable
private fun GridCell(
    columnWidths: List<Dp>,
    getAlignment: (Int) -> Alignment.Horizontal,
    index: Int,
    colSpan: Int,
    content: @Composable BoxScope.() -> Unit
) = Box(
    Modifier.width(columnWidths.subList(index, index + colSpan).fold(0.dp, Dp::plus)),
    contentAlignment = getAlignment(index) + Alignment.CenterVertically,
    content = content
)

/**
 * The content of a [SimpleGrid]: its rows, in order.
 */
@Stable
class GridScope internal constructor(
    private val columnWidths: List<Dp>,
    private val getAlignment: (Int) -> Alignment.Horizontal,
    private val selectable: ListSelectionModel,
    val defaultRowModifier: Modifier,
    internal val dragHelper: DragRowsToReorderHelper,
) {
    /**
     * The cells of a row, given in column order.
     */
    inner class GridRowScope internal constructor(rowScope: RowScope) : RowScope by rowScope {
        @Composable
        fun cell(index: Int, colSpan: Int = 1, content: @Composable GridCellScope.() -> Unit = emptyGridCell) =
            GridCell(columnWidths, getAlignment, index, colSpan) { GridCellScope(this).content() }

        @Composable
        fun emptyCell(index: Int) = cell(index)
    }

    class GridCellScope internal constructor(boxScope: BoxScope) : BoxScope by boxScope

    /**
     * A row with grid row index [index]; a mouse press on it selects it.
     */
    @Composable
    fun row(index: Int, modifier: Modifier = defaultRowModifier, content: @Composable GridRowScope.() -> Unit) =
        SelectableBox(
            isSelected = selectable.isIndexSelected(index),
            modifier = dragHelper.rowModifier(index).then(modifier).onMousePress { selectable.selectIndex(index) },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) { GridRowScope(this).content() }
        }

    /**
     * Composes [content] with [localRowIndex] set to [rowIndex].
     */
    @Composable
    fun inRow(rowIndex: Int, content: @Composable () -> Unit) =
        CompositionLocalProvider(localRowIndex provides rowIndex, content = content)
}

/**
 * A grid of rows whose cells line up in columns of [columnWidths], aligned by [getAlignment].
 * Rows can be selected through [selectable], and dragged to a new order with [dragRowToReorder].
 */
@Composable
fun SimpleGrid(
    columnWidths: List<Dp>,
    modifier: Modifier = Modifier,
    selectable: ListSelectionModel = NoSelectionModel,
    defaultRowModifier: Modifier = Modifier,
    getAlignment: (Int) -> Alignment.Horizontal = { Alignment.Start },
    content: @Composable GridScope.() -> Unit
) {
    val dragHelper = remember { DragRowsToReorderHelper() }
    val scope = remember(columnWidths, getAlignment, selectable, defaultRowModifier) {
        GridScope(columnWidths, getAlignment, selectable, defaultRowModifier, dragHelper)
    }
    Box(with(dragHelper) { modifier.dragToReorderContainer() }) {
        Column { scope.content() }
        dragHelper.DraggedContent()
    }
}

/**
 * Lets the row this is applied to be dragged to another row of the grid: [draggedItemPreview]
 * follows the pointer, rows for which [canDragFromRow] is true are drop targets, and
 * [draggedRowIs] is told the original and the new row index.
 */
context(scope: GridScope)
fun Modifier.dragRowToReorder(
    draggedItemPreview: @Composable () -> Unit,
    canDragFromRow: (Int) -> Boolean,
    draggedRowIs: (fromRow: Int, toRow: Int) -> Unit,
): Modifier = with(scope.dragHelper) { dragToReorder(draggedItemPreview, canDragFromRow, draggedRowIs) }

/**
 * The cells of a grid header row.
 */
class HeaderRowScope internal constructor(
    rowScope: RowScope,
    private val columnWidths: List<Dp>,
    private val getAlignment: (Int) -> Alignment.Horizontal,
) : RowScope by rowScope {
    @Composable
    fun EmptyCell(index: Int) = GridCell(columnWidths, getAlignment, index, 1) {}

    @Composable
    fun TextCell(index: Int, text: String) = GridCell(columnWidths, getAlignment, index, 1) { Text(text, maxLines = 1) }
}

/**
 * A header row whose cells line up with the columns of a [SimpleGrid] of the same [columnWidths].
 */
@Composable
fun SimpleGridHeaderRow(
    columnWidths: List<Dp>,
    modifier: Modifier = Modifier,
    getAlignment: (Int) -> Alignment.Horizontal = { Alignment.Start },
    content: @Composable HeaderRowScope.() -> Unit
) = Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    HeaderRowScope(this, columnWidths, getAlignment).content()
}
