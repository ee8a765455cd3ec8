package compose.utils

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.toSize
import compose.input.onKeyShortcut
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

/**
 * Implements a simple "drag to reorder" behavior for a vertical list of rows.
 *
 * Usage:
 * * `DragRowsToReorderHelper` assumes vertical layout where every row is a child
 *     of a vertical control ([Column] or [LazyColumn]).
 * * Create an instance of this class _outside_ the composable that lists your rows.
 * * Call [dragToReorderContainer] once at the root of the composable that defines
 *     the layout of your draggable rows (ie, where you create your [LazyColumn] or
 *     whatever).
 *   * This sets up graphics for visual feedback of the user's _target drop position_.
 * * Apply [rowModifier] to every row, so its bounds are tracked.
 * * For each row that your layout needs to support dragging, call
 *     [Modifier.dragToReorder] once at the root of the composable that represents
 *     the row.
 *   * Pass in a composable in the `draggableContent` param; while your row is dragged,
 *       this composable is displayed in an overlay.
 *     * Typically, you should just pass in whatever content your row was displaying.
 *   * Pass in a lambda for `canMoveToRow` that defines whether the current row
 *       is allowed to be moved to some other row index.
 *   * Pass in an `onDrop` callback: once the user _stops_ dragging, it's called with
 *       the original row index and the target row index, so you can rearrange the
 *       underlying data.
 *   * You can optionally pass in an `onDragCancelled` callback, if you need it.
 *       It is invoked if the user presses Escape while dragging.
 * * Finally, at the root of the big composable that defines your top-level layout,
 *     place an invocation of [DraggedContent].
 *   * This displays the composable for the item that the user is dragging
 *       in an overlay.
 */
@Stable
class DragRowsToReorderHelper {
    private var containerCoords: LayoutCoordinates? = null
    private val rowBounds = mutableMapOf<Int, Rect>()

    /**
     * -1 means no drag is in progress. Any value of 0 or more is the dragged row's index.
     */
    private var draggedRowIndex by mutableIntStateOf(-1)
    private var draggedContent by mutableStateOf<(@Composable () -> Unit)?>(null)
    private var draggedContentPosition by mutableStateOf<Offset?>(null)
    private var draggedContentSize by mutableStateOf<IntSize?>(null)
    /**
     * Sorted by ascending index. It is non-null only during a drag.
     */
    private var sortedTargetRows: List<TargetRow>? = null
    private var onDragCancelled: (() -> Unit)? = null

    /**
     * Assigned to by `dragToReorderContainer`.
     */
    private var dragMarkerColor by mutableStateOf<Color?>(null)

    /**
     * Attached to the container by `dragToReorderContainer`, so the dragged content
     * can be brought into view.
     */
    private val bringIntoViewRequester = BringIntoViewRequester()

    private fun isDragging() = draggedRowIndex >= 0

    /**
     * If we're currently in a drag action, this holds the row index where the dragged
     * row would be dropped.
     */
    private val dragTargetMarkerRowIndex: Int? by derivedStateOf(structuralEqualityPolicy()) {
        // Null until a drag starts and DraggedContent has been placed.
        val draggedContentPosition = draggedContentPosition ?: return@derivedStateOf null
        val draggedContentHeight = (draggedContentSize ?: return@derivedStateOf null).height

        // The drop position is determined by the vertical middle of the dragged content.
        val draggedContentMiddle = draggedContentPosition.y + draggedContentHeight / 2f
        // An empty list must give null here, because the branches below rely on at least one
        // target.
        val targetRows = sortedTargetRows?.ifEmpty { null } ?: return@derivedStateOf null
        val offsetOfRowThatContainsDraggedMidpoint =
            targetRows.binarySearch { targetRow ->
                // For binarySearch, the function must return a positive number if the
                // row comes after the goal. Rows whose center is below the dragged
                // content's middle are "after"; the rest are "before".
                if (draggedContentMiddle <= targetRow.bounds.center.y) {
                    1
                } else {
                    -1
                }
            }

        // The comparison never returns 0, so binarySearch always returns
        // `-(insertion point) - 1`; inverting it yields the insertion point.
        val insertionPoint = offsetOfRowThatContainsDraggedMidpoint.inv()

        val previousRow = targetRows.getOrNull(insertionPoint.minus(1))
        val nextRow = targetRows.getOrNull(insertionPoint)

        val targetRowIndex: Int
        when {
            // previousRow is null only when the insertion point is 0, and targetRows is non-empty
            // here, so nextRow always exists and the `!!` cannot fail.
            previousRow == null -> targetRowIndex = nextRow!!.index
            // The middle is below every row centre, so the last target wins. This may be the extra
            // index past the last row added in onDragStarted.
            nextRow == null -> targetRowIndex = targetRows.last().index
            else -> {
                // Pick whichever neighbouring row edge is closer to the dragged
                // content's middle.
                val distanceToPrevRow =
                    (draggedContentMiddle - previousRow.bounds.bottom).absoluteValue
                val distanceToNextRow = (draggedContentMiddle - nextRow.bounds.top).absoluteValue

                // Ties go to the next row. When rows touch, previousRow.bottom equals nextRow.top,
                // so the two distances are always equal. Example: rows 0 (0..40) and 1 (40..80)
                // with a middle of 30 give insertion point 1, both distances are 10, and the
                // result is index 1.
                targetRowIndex =
                    if (distanceToPrevRow < distanceToNextRow) {
                        previousRow.index
                    } else {
                        nextRow.index
                    }
            }
        }

        return@derivedStateOf targetRowIndex
    }

    /**
     * Apply this to your [Modifier] chain for your row! When your row is
     * laid out, we'll store the index and laid-out position so we can do our
     * hit-testing accordingly.
     */
    fun rowModifier(rowIndex: Int): Modifier =
        Modifier.composed {
            val coordsChangedCallback: (LayoutCoordinates) -> Unit =
                { childCoords: LayoutCoordinates ->
                    containerCoords?.let { containingCoords ->
                        val boundsInContainer =
                            containingCoords.localBoundingBoxOf(childCoords, clipBounds = false)
                        // Bounds are relative to the container. Nothing is recorded before the
                        // container has been placed.
                        rowBounds[rowIndex] = boundsInContainer
                    }
                }

            // Keyed on rowIndex, so a row whose index changes, or that leaves composition, removes
            // its old entry. Otherwise hit-testing would see stale bounds.
            DisposableEffect(rowIndex) {
                onDispose {
                    rowBounds.remove(rowIndex)
                }
            }

            Modifier.onPlaced(onPlaced = coordsChangedCallback)
        }

    /**
     * Cancels the current drag action, if any, and invokes its `onDragCancelled` callback.
     */
    fun cancelDragging() {
        if (!isDragging()) {
            return
        }
        // Must run before onDragStopped, which clears the callback.
        onDragCancelled?.invoke()
        onDragStopped()
    }

    /**
     * Apply this to the container of your rows. It draws the drop target marker,
     * lets the dragged content be brought into view, and tracks the container's
     * coordinates that row bounds are measured in.
     */
    fun Modifier.dragToReorderContainer(): Modifier =
        composed {
            // MaterialTheme.colors can only be read during composition, so the colour is stored
            // for the draw phase.
            dragMarkerColor = MaterialTheme.colors.onSurface

            return@composed this
                .drawWithContent {
                    // Drawing the marker after the content keeps it on top of the rows.
                    drawContent()
                    drawDragTargetMarker(this)
                }.bringIntoViewRequester(bringIntoViewRequester = bringIntoViewRequester)
                .onPlaced { layoutCoordinates ->
                    containerCoords = layoutCoordinates
                }
        }

    /**
     * Enables dragging behavior for the row this modifier is applied to.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun Modifier.dragToReorder(
        draggableContent: @Composable () -> Unit,
        canMoveToRow: (/* index */ Int) -> Boolean,
        onDrop: (/* originalRowIndex */ Int, /* targetRowIndex */ Int) -> Unit,
        onDragCancelled: (() -> Unit)? = null,
    ): Modifier =
        composed {
            val scope = rememberCoroutineScope()

            val draggableState =
                rememberDraggableState { moveDelta ->
                    draggedContentPosition =
                        draggedContentPosition?.let {
                            // Only y changes. The overlay never moves horizontally.
                            it +
                                Offset(
                                    x = 0f,
                                    y = moveDelta,
                                )
                        }

                    // bringIntoView suspends, so it runs in the composition's scope instead of
                    // inside the delta callback.
                    val position = draggedContentPosition ?: return@rememberDraggableState
                    val size = draggedContentSize ?: return@rememberDraggableState
                    scope.launch {
                        bringIntoViewRequester.bringIntoView(
                            Rect(
                                offset = position,
                                size = size.toSize(),
                            ),
                        )
                    }
                }

            // Vertical offset of the drag start point from the row's top, so the
            // dragged content keeps its position relative to the pointer.
            var relativeDraggedPointY by remember { mutableFloatStateOf(0f) }

            var bounds by remember { mutableStateOf<Rect?>(null) }

            Modifier
                .onPlaced { childLayoutCoordinates ->
                    containerCoords?.let { containingCoords ->
                        val boundsInContainer =
                            containingCoords.localBoundingBoxOf(childLayoutCoordinates, clipBounds = false)
                        bounds = boundsInContainer
                    }
                }.draggable(
                    state = draggableState,
                    orientation = Orientation.Vertical,
                    onDragStarted = { startPosition ->
                        this@DragRowsToReorderHelper.onDragCancelled = onDragCancelled

                        bounds?.let { bounds ->
                            relativeDraggedPointY = startPosition.y - bounds.top
                            // A drag starts only once this row's bounds are known. Otherwise the
                            // press is ignored.
                            onDragStarted(
                                draggableContent = draggableContent,
                                canMoveToRow = canMoveToRow,
                                draggedRowBounds = bounds,
                            )
                        }
                    },
                    onDragStopped = {
                        val draggedRowIndex = draggedRowIndex
                        val targetRowIndex = dragTargetMarkerRowIndex
                        if ((draggedRowIndex >= 0) && (targetRowIndex != null)) {
                            onDrop(draggedRowIndex, targetRowIndex)
                        }
                        this@DragRowsToReorderHelper.onDragStopped()

                        relativeDraggedPointY = 0f
                    },
                ).onPointerEvent(
                    eventType = PointerEventType.Move,
                    pass = PointerEventPass.Final,
                ) { pointerEvent ->

                    if (isDragging()) {
                        // Move the dragged content so it follows the first unconsumed pointer.
                        if (pointerEvent.changes.any { !it.isConsumed }) {
                            // Turns an absolute pointer position into a delta and routes it
                            // through draggableState, so position updates and bring-into-view
                            // share one path. Example: grab offset 10, pointer y 150 and current
                            // top 120 give a target top of 140 and a delta of 20.
                            val pointerChange = pointerEvent.changes.first { !it.isConsumed }
                            val pos = pointerChange.position

                            val targetDraggableContentPosition = (pos.y - relativeDraggedPointY)
                            val rawDelta =
                                targetDraggableContentPosition - draggedContentPosition!!.y
                            draggableState.dispatchRawDelta(rawDelta)
                        }
                    }
                }
        }

    private fun onDragStarted(
        draggableContent: @Composable () -> Unit,
        canMoveToRow: (Int) -> Boolean,
        draggedRowBounds: Rect,
    ) {
        // The allowed drop targets, including the index just past the last row.
        val lastKnownRow = rowBounds.entries.maxBy { it.key }
        val pretargetAllowableRows =
            rowBounds.entries
                .mapNotNull {
                    val key = it.key
                    val value = it.value

                    if (canMoveToRow(key)) {
                        TargetRow(
                            index = key,
                            bounds = value,
                        )
                    } else {
                        null
                    }
                }.sortedBy { it.index }

        val targets =
            if (canMoveToRow(lastKnownRow.key + 1)) {
                // A zero-height rect on the last row's bottom edge lets a drop land after the
                // final row. It has no entry in rowBounds.
                pretargetAllowableRows + TargetRow(
                    index = lastKnownRow.key + 1,
                    bounds = Rect(lastKnownRow.value.bottomLeft, lastKnownRow.value.bottomRight),
                )
            } else {
                pretargetAllowableRows
            }

        if (targets.isEmpty()) {
            return
        }

        val position = draggedRowBounds.center.y
        // Finds the target whose bounds contain the dragged row's vertical centre. binarySearch
        // needs targets ordered top to bottom, and the sortedBy index above provides that order.
        val targetIndex =
            targets.binarySearch { targetRowBounds ->
                //   N > 0 : row is below the position, look higher
                //   0     : row contains the position
                //   N < 0 : row is above the position, look lower
                val validBounds = targetRowBounds.bounds
                when {
                    (position < validBounds.top) -> 1
                    (position > validBounds.bottom) -> -1
                    else -> 0
                }
            }

        // A negative result means the centre lies in no allowed target, so no drag starts.
        if (targetIndex < 0) {
            // The dragged row isn't one of the allowed targets.
            return
        }

        val targetRow = targets.getOrNull(targetIndex) ?: return

        // The dragged index comes from hit-testing the row's centre, not from a value passed by
        // the row.
        draggedRowIndex = targetRow.index
        this.draggedContent = draggableContent
        // The overlay starts exactly over the row, at its top-left corner.
        draggedContentPosition = draggedRowBounds.topLeft
        sortedTargetRows = targets
    }

    /**
     * Resets every piece of drag state. draggedRowIndex back at -1 makes isDragging() false.
     */
    private fun onDragStopped() {
        draggedRowIndex = -1
        draggedContent = null
        draggedContentPosition = null
        draggedContentSize = null
        sortedTargetRows = null
        onDragCancelled = null
    }

    /**
     * Add this to your composable that corresponds to the root of your composition.
     */
    @Composable
    fun DraggedContent() {
        // Draws a floating Box() at the current position of the dragged content.
        val draggedContent = draggedContent ?: return

        Box(
            modifier =
                Modifier
                    .onPlaced {
                        // The dragged content's size is known only after this placement. Until
                        // then dragTargetMarkerRowIndex is null and no marker is drawn.
                        this.draggedContentSize = it.size
                    }.absoluteOffset {
                        // Falls back to the origin during the frame after the drag ends and before
                        // DraggedContent leaves composition.
                        val draggedContentPosition = draggedContentPosition ?: return@absoluteOffset IntOffset.Zero

                        draggedContentPosition.round()
                    }.requestInitialFocus()
                    .focusable(enabled = true)
                    .onKeyShortcut(
                        key = Key.Escape,
                        enabled = true,
                        action = { cancelDragging() },
                    )
                    // Swallow other key events while dragging, so they don't reach the rest of the UI.
                    .onPreviewKeyEvent { it.key != Key.Escape },
            contentAlignment = Alignment.TopStart,
        ) {
            draggedContent()
        }
    }

    /**
     * Draws a line at the top of the row where the dragged row would be dropped,
     * or at the bottom of the previous row if the target row has no bounds.
     */
    private fun drawDragTargetMarker(drawScope: DrawScope) {
        val dragMarkerColor = dragMarkerColor
        val dragTargetMarkerRowIndex = dragTargetMarkerRowIndex

        if ((dragMarkerColor == null) || (dragTargetMarkerRowIndex == null)) {
            return
        }

        val lineHeight = 3f
        drawScope.drawLine(
            color = dragMarkerColor,
            start =
                Offset(
                    x = 0f,
                    y =
                        run {
                            rowBounds[dragTargetMarkerRowIndex]?.let {
                                // Row 0 is shifted down by half the 3px stroke, so the line is not
                                // clipped at the container's top edge.
                                it.top + if (dragTargetMarkerRowIndex == 0) 1.5f else 0f
                            } ?: run {
                                // The past-the-end target has no rowBounds entry. The line sits
                                // half a stroke above the previous row's bottom, keeping it inside
                                // the list.
                                rowBounds[dragTargetMarkerRowIndex.minus(1)]!!.bottom - lineHeight * .5f
                            }
                        },
                ),
            end =
                Offset(
                    x = drawScope.size.width,
                    y =
                        run {
                            rowBounds[dragTargetMarkerRowIndex]?.let {
                                it.top + if (dragTargetMarkerRowIndex == 0) 1.5f else 0f
                            } ?: run {
                                rowBounds[dragTargetMarkerRowIndex.minus(1)]!!.bottom - lineHeight * .5f
                            }
                        },
                ),
            strokeWidth = lineHeight,
        )
    }
}

/**
 * A row that the dragged row can be dropped at, with its bounds in the container.
 */
private data class TargetRow(val index: Int, val bounds: Rect)
