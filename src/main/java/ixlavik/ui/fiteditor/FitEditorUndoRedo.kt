package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue
import ixlavik.utils.undoRedoTogether
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The fit being edited.
 */
val LocalFit = staticCompositionLocalOf<Fit> { error("No fit provided") }

/**
 * What the fit editor's edits can act on besides the fit: the selection of its rows, and whether
 * the next change of a carousel's item is animated.
 */
class FitEditorUndoRedoContext(val selectionModel: FitEditorSlotSelectionModel?) {
    var animateCarousels by mutableStateOf(false)
}

/**
 * The fit editor's undo queue; edits are performed in [coroutineScope].
 */
class FitEditorUndoRedoQueue(
    val editorContext: FitEditorUndoRedoContext,
    private val coroutineScope: CoroutineScope,
) : UndoRedoQueue<FitEditorUndoRedoContext>(editorContext) {

    /**
     * Performs the action and appends it to the queue; when [restoreSelection], undoing and redoing
     * it select again the row that was selected when it was performed.
     */
    fun performAndAppend(action: UndoRedoAction<FitEditorUndoRedoContext>, restoreSelection: Boolean = true) {
        val selectedRow = editorContext.selectionModel?.selectedIndex
        val appended = if (!restoreSelection || (selectedRow == null)) action else
            undoRedoTogether(action, object : UndoRedoAction<FitEditorUndoRedoContext> {
                override suspend fun perform(ctx: FitEditorUndoRedoContext) = ctx.selectionModel?.selectIndex(selectedRow) ?: Unit
                override suspend fun revert(ctx: FitEditorUndoRedoContext) = perform(ctx)
            })
        coroutineScope.launch {
            action.perform(editorContext)
            append(appended)
        }
    }

    /**
     * Runs [block] (undo or redo) in the queue's coroutine scope.
     */
    fun launch(block: suspend FitEditorUndoRedoQueue.() -> Unit) {
        coroutineScope.launch { block() }
    }
}

val LocalFitEditorUndoRedoQueue = staticCompositionLocalOf<FitEditorUndoRedoQueue> { error("No undo queue provided") }

/**
 * An undoable edit of fits. Implementations override [performEdit] and [revertEdit], or, to use the
 * editor's context, [performEditWithContext] and [revertEditWithContext].
 */
interface FitEditingAction : UndoRedoAction<FitEditorUndoRedoContext> {

    fun FittingEngine.ModificationScope.performEdit() {}

    fun FittingEngine.ModificationScope.revertEdit() {}

    fun FittingEngine.ModificationScope.performEditWithContext(ctx: FitEditorUndoRedoContext) = performEdit()

    fun FittingEngine.ModificationScope.revertEditWithContext(ctx: FitEditorUndoRedoContext) = revertEdit()

    override suspend fun perform(ctx: FitEditorUndoRedoContext) = IxlavikContext.fits.modifyAndSave { performEditWithContext(ctx) }

    override suspend fun revert(ctx: FitEditorUndoRedoContext) = IxlavikContext.fits.modifyAndSave { revertEditWithContext(ctx) }
}

/**
 * Animates the carousels' next change of item, when performed and when reverted.
 */
val triggerDesktopCarouselAnimation = object : UndoRedoAction<FitEditorUndoRedoContext> {
    override suspend fun perform(ctx: FitEditorUndoRedoContext) {
        ctx.animateCarousels = true
    }

    override suspend fun revert(ctx: FitEditorUndoRedoContext) = perform(ctx)
}

/**
 * What the edits of a slot can use: whether the slot is [stale] (its item removed by one of them),
 * so that they no longer act on the slot.
 */
class SlotActionsScope {

    var stale = false
        private set

    /**
     * Marks the slot as stale when performed, and as not stale when reverted.
     */
    fun markStaleAction() = object : UndoRedoAction<Any?> {
        override suspend fun perform(ctx: Any?) {
            stale = true
        }

        override suspend fun revert(ctx: Any?) {
            stale = false
        }
    }
}

/**
 * The edits of the slot [slotIndex] of [fit], made by [factory].
 */
@Composable
fun <T> rememberSlotActions(fit: Fit, slotIndex: Int, undoRedoQueue: FitEditorUndoRedoQueue, factory: SlotActionsScope.() -> T): T =
    remember(fit, slotIndex, undoRedoQueue) { SlotActionsScope().factory() }
