/*
 * Builds undoable actions that add, remove or toggle remote effects on a fit, while subclasses
 * supply the effect list and how an effect is added or removed. Adding and removing both become a
 * replacement that holds an optional removed and an optional added effect, each kept as a fit
 * handle plus enabled state. Each step runs inside modifyAndSave and finds effects by slot index,
 * so slot order must match when an action is replayed.
 */
package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.RemoteEffect
import ixlavik.utils.PlainUndoRedoAction

/**
 * Common actions on remote effect slots.
 */
abstract class RemoteEffectFitActions {

    abstract val Fit.effects: List<RemoteEffect>

    abstract fun FittingEngine.ModificationScope.addRemoteEffect(targetFit: Fit, sourceFit: Fit, slotIndex: Int): RemoteEffect

    abstract fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect)

    /**
     * Appends at the end and starts enabled: a fit with 3 effects gets the new effect at slot 3.
     */
    fun addRemoteEffectAction(fit: Fit, sourceFitHandle: FitHandle): PlainUndoRedoAction = RemoteEffectReplacement(
            fit,
            fit.effects.size,
            null,
            RemoteEffectInfo(sourceFitHandle, true)
    )

    fun removeRemoteFitEffectAction(fit: Fit, slotIndex: Int): PlainUndoRedoAction {
        val currentEffect = fit.effects[slotIndex]
        // Saves the source handle and its current enabled state, so revert can put the effect back
        // in this slot.
        val currentFitHandle = IxlavikContext.fits.handleOf(currentEffect.source)
        return RemoteEffectReplacement(
                fit,
                slotIndex,
                RemoteEffectInfo(currentFitHandle, currentEffect.enabledState.value),
                null
        )
    }

    fun toggleRemoteFitEffectEnabledAction(fit: Fit, slotIndex: Int): PlainUndoRedoAction {
        val currentEffect = fit.effects[slotIndex]
        // Fixed when the action is built; revert sets the opposite, so an enabled effect goes
        // false on perform and true again on revert.
        val newState = currentEffect.enabledState.value.not()
        return object : PlainUndoRedoAction() {
            override suspend fun plainPerform() {
                IxlavikContext.fits.modifyAndSave {
                    setEnabled(fit.effects[slotIndex], newState)
                }
            }

            override suspend fun plainRevert() {
                IxlavikContext.fits.modifyAndSave {
                    setEnabled(fit.effects[slotIndex], newState.not())
                }
            }
        }
    }

    private inner class RemoteEffectReplacement(
            private val fit: Fit,
            private val slotIndex: Int,
            private val removed: RemoteEffectInfo?,
            private val added: RemoteEffectInfo?
    ) : PlainUndoRedoAction() {
        override suspend fun plainPerform() {
            // The source fit is looked up from its handle on each perform, before modifyAndSave
            // starts.
            val addedFit = added?.let { IxlavikContext.fits.engineFitOf(it.fitHandle) }
            IxlavikContext.fits.modifyAndSave {
                removed?.let {
                    removeRemoteEffect(fit.effects[slotIndex])
                }
                added?.let {
                    val newEffect = addRemoteEffect(fit, addedFit!!, slotIndex)
                    setEnabled(newEffect, added.isEnabled)
                }
            }
        }

        /**
         * Mirrors perform: the added effect leaves the slot first, then the removed one returns
         * there with its saved enabled state.
         */
        override suspend fun plainRevert() {
            val removedFit = removed?.let { IxlavikContext.fits.engineFitOf(it.fitHandle) }
            IxlavikContext.fits.modifyAndSave {
                added?.let {
                    removeRemoteEffect(fit.effects[slotIndex])
                }
                removed?.let {
                    val newEffect = addRemoteEffect(fit, removedFit!!, slotIndex)
                    setEnabled(newEffect, removed.isEnabled)
                }
            }
        }
    }
}
