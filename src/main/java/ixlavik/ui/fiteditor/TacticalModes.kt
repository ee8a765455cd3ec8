/*
 * Builds undoable tactical-mode changes for a fit and exposes them to the UI through a remembered
 * callback object. The edit records the previous mode so it can be reverted, and it is sent
 * through the undo/redo queue, optionally together with a carousel animation action. Small helpers
 * draw the slot icon and give the short slot label.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.types.TacticalModeType
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons
import ixlavik.ui.shortName
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.undoRedoTogether

fun setTacticalModeAction(fit: Fit, newMode: TacticalModeType): FitEditingAction? {
    // The fit must have a tactical mode, or the !! throws. The previous mode is read when the
    // action is built, so a later revert restores that mode.
    val prevMode = fit.tacticalMode!!.type
    // Null for an unchanged mode keeps no-op edits out of the undo history.
    return if (prevMode != newMode) {
        object : FitEditingAction {
            override fun FittingEngine.ModificationScope.performEdit() {
                setTacticalMode(fit, newMode)
            }

            override fun FittingEngine.ModificationScope.revertEdit() {
                setTacticalMode(fit, prevMode)
            }
        }
    } else {
        null
    }
}

/**
 * Returns a remembered [TacticalModeActions] that sets the tactical mode of [fit] via [undoRedoQueue], performing
 * [triggerCarouselAnimationAction] (if not null) together with it when the carousel animation is requested.
 */
@Composable
fun rememberTacticalModeActions(
    fit: Fit,
    undoRedoQueue: FitEditorUndoRedoQueue = LocalFitEditorUndoRedoQueue.current,
    triggerCarouselAnimationAction: UndoRedoAction<in FitEditorUndoRedoContext>? = null,
): TacticalModeActions = remember(fit, undoRedoQueue) {
    // Keyed only on fit and queue, so the animation action captured here is the one from the first
    // composition with those keys.
    TacticalModeActions { newTacticalMode, triggerCarouselAnimation ->
        setTacticalModeAction(fit, newMode = newTacticalMode)?.let { action ->
            undoRedoQueue.performAndAppend(
                undoRedoTogether(
                    action,
                    triggerCarouselAnimationAction
                        .takeIf { triggerCarouselAnimation }
                )
            )
        }
    }
}

@Composable
fun TacticalModeSlotIcon(modeType: TacticalModeType) {
    IconCellLayout { modifier ->
        Icons.TacticalMode(modeType, modifier)
    }
}

fun tacticalModeSlotText(mode: TacticalModeType) = IxlavikContext.eveData.shortName(mode)

/**
 * Sets the tactical mode, with the carousel animation if asked.
 */
class TacticalModeActions(private val block: (TacticalModeType, triggerCarouselAnimation: Boolean) -> Unit) {
    fun setTacticalMode(type: TacticalModeType, triggerCarouselAnimation: Boolean = false) = block(type, triggerCarouselAnimation)
}
