package ixlavik.utils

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
            action1?.revert(ctx)
            action2?.revert(ctx)
            action3?.revert(ctx)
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
