package ixlavik.utils

/**
 * An edit that can be performed and reverted in a context of type [C].
 */
interface UndoRedoAction<in C> {
    suspend fun perform(ctx: C)
    suspend fun revert(ctx: C)
}

/**
 * An [UndoRedoAction] that needs no context.
 */
abstract class PlainUndoRedoAction : UndoRedoAction<Any?> {
    abstract suspend fun plainPerform()
    abstract suspend fun plainRevert()

    final override suspend fun perform(ctx: Any?) = plainPerform()
    final override suspend fun revert(ctx: Any?) = plainRevert()
}

/**
 * The performed actions that can be undone, and the undone ones that can be redone, in [context].
 */
open class UndoRedoQueue<C>(protected val context: C) {
    private val undoStack = ArrayDeque<UndoRedoAction<C>>()
    private val redoStack = ArrayDeque<UndoRedoAction<C>>()

    /**
     * Adds an action that has been performed; the actions undone before it can no longer be redone.
     */
    fun append(action: UndoRedoAction<C>) {
        undoStack.addLast(action)
        redoStack.clear()
    }

    /**
     * Reverts the last performed action, if any.
     */
    suspend fun undo() {
        val action = undoStack.removeLastOrNull() ?: return
        action.revert(context)
        redoStack.addLast(action)
    }

    /**
     * Performs again the last undone action, if any.
     */
    suspend fun redo() {
        val action = redoStack.removeLastOrNull() ?: return
        action.perform(context)
        undoStack.addLast(action)
    }
}

/**
 * Null actions are skipped, so callers can combine optional steps into a single action.
 */
fun <C> undoRedoTogether(
    action1: UndoRedoAction<in C>?,
    action2: UndoRedoAction<in C>?,
    action3: UndoRedoAction<in C>? = null,
): UndoRedoAction<C> {
    return object : UndoRedoAction<C> {
        override suspend fun perform(ctx: C) {
            action1?.perform(ctx)
            action2?.perform(ctx)
            action3?.perform(ctx)
        }

        override suspend fun revert(ctx: C) {
            action3?.revert(ctx)
            action2?.revert(ctx)
            action1?.revert(ctx)
        }
    }
}

fun <C> groupUndoRedoActions(actions: List<UndoRedoAction<in C>>): UndoRedoAction<C> {
    return object : UndoRedoAction<C> {
        override suspend fun perform(ctx: C) {
            for (action in actions) {
                action.perform(ctx)
            }
        }

        override suspend fun revert(ctx: C) {
            // Revert later actions first, so each one is undone against the state its own perform
            // left behind.
            for (action in actions.asReversed()) action.revert(ctx)
        }

    }
}
