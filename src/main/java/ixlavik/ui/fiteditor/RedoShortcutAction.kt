package ixlavik.ui.fiteditor

import ixlavik.utils.UndoRedoQueue

/**
 * Handles the redo keyboard shortcut. This is just an adapter for [UndoRedoQueue.redo].
 */
internal class RedoShortcutAction(private val undoRedoQueue: UndoRedoQueue<*>) {
    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend fun run() {
        undoRedoQueue.redo()
    }
}
