/*
 * Turns a remote-effect selection into one undoable edit of the fit. Each selection kind builds
 * its action from a different source, and the resulting action is then performed and recorded in
 * the undo/redo queue.
 */
package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.StandardDialogs

/**
 * Adds the effect of the selected remote fit, module or drone to [fit], showing a message when there is no room
 * for a module effect.
 */
internal class RemoteEffectSelectionHandler(
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val remoteFitActions: RemoteEffectFitActions,
    private val fit: Fit,
    private val dialogs: StandardDialogs,
) : (RemoteEffectSelection) -> Unit {
    override fun invoke(effectSelection: RemoteEffectSelection) {
        try {
            // Used as an expression with no else branch, this when must cover every selection
            // kind, so a new kind has to be handled here.
            val action = when (effectSelection) {
                is RemoteEffectSelection.Fit -> {
                    remoteFitActions.addRemoteEffectAction(fit, sourceFitHandle = effectSelection.fitHandle)
                }
                is RemoteEffectSelection.Module -> {
                    IxlavikContext.eveData.addModuleEffectAction(
                        fit,
                        moduleType = effectSelection.moduleType
                    )
                }
                is RemoteEffectSelection.Drone -> {
                    fit.addDroneEffectAction(droneType = effectSelection.droneType, amount = effectSelection.amount)
                }
            }
            // If building or performing the action throws NoRoomForModuleEffectException, the
            // limit message for the exception's slot type is shown instead.
            undoRedoQueue.performAndAppend(action)
        } catch (e: NoRoomForModuleEffectException) {
            dialogs.showAuxModuleLimitReachedMessage(slotType = e.slotType)
        }
    }
}
