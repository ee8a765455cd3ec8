/*
 * Builds undoable subsystem changes for a fit and wraps them in a remembered callback object for
 * the UI. setSubsystemAction captures the fit's current subsystem of the new type's kind so the
 * edit can be reverted. rememberSubsystemActions sends that edit through the undo/redo queue,
 * optionally bundled with a carousel animation action. Two helpers give the short slot label and
 * the short suggestion label.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.types.SubsystemType
import ixlavik.fits.requiredSubsystemByKind
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.shortName
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.undoRedoTogether

fun setSubsystemAction(fit: Fit, newType: SubsystemType): FitEditingAction? {
    // The !! throws if the fit has no required-subsystem lookup.
    val requiredSubsystem = fit.requiredSubsystemByKind!![newType.kind]
    val prevType = requiredSubsystem.type
    // Returns null when the type is unchanged, so no no-op edit reaches the undo history.
    return if (prevType != newType) {
        object : FitEditingAction {
            override fun FittingEngine.ModificationScope.performEdit() {
                setSubsystem(fit, newType)
            }

            override fun FittingEngine.ModificationScope.revertEdit() {
                setSubsystem(fit, prevType)
            }
        }
    } else {
        null
    }
}

/**
 * Returns a remembered [SubsystemActions] that sets the subsystem of [fit] via [undoRedoQueue], performing
 * [triggerCarouselAnimationAction] (if not null) together with it when the carousel animation is requested.
 */
@Composable
fun rememberSubsystemActions(
    fit: Fit,
    undoRedoQueue: FitEditorUndoRedoQueue = LocalFitEditorUndoRedoQueue.current,
    triggerCarouselAnimationAction: UndoRedoAction<in FitEditorUndoRedoContext>? = null,
): SubsystemActions = remember(fit, undoRedoQueue) {
    // The remember keys are only fit and queue, so passing a different
    // triggerCarouselAnimationAction alone does not rebuild this lambda, which keeps the one first
    // captured.
    SubsystemActions { newSubsystem, triggerCarouselAnimation ->
        setSubsystemAction(fit, newSubsystem)?.let { action ->
            undoRedoQueue.performAndAppend(
                undoRedoTogether(
                    action,
                    triggerCarouselAnimationAction.takeIf { triggerCarouselAnimation },
                )
            )
        }
    }
}

fun subsystemSlotText(subsystemType: SubsystemType) = subsystemType.shortName(true)

fun subsystemSuggestionText(subsystemType: SubsystemType) = subsystemType.shortName(false)

/**
 * Sets the subsystem of its kind, with the carousel animation if asked.
 */
class SubsystemActions(private val block: (SubsystemType, triggerCarouselAnimation: Boolean) -> Unit) {
    fun setSubsystem(type: SubsystemType, triggerCarouselAnimation: Boolean = false) = block(type, triggerCarouselAnimation)
}
