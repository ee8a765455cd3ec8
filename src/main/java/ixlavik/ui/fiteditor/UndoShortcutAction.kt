package ixlavik.ui.fiteditor

import ixlavik.utils.UndoRedoQueue

/**
 * Handles the undo keyboard shortcut. This is just an adapter for [UndoRedoQueue.undo].
 */
internal class UndoShortcutAction(private val undoRedoQueue: UndoRedoQueue<*>) {
    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend fun run() {
        undoRedoQueue.undo()
    }
}
