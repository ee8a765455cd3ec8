package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import eve.data.ImplantSet
import eve.data.types.ImplantType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.groupUndoRedoActions
import ixlavik.utils.undoRedoTogether

/**
 * Replaces the implant in the slot [slotIndex] of [fit] (if any) with one of [newType] (none if
 * null); the new implant keeps the replaced one's enabled state if [preserveEnabledState]. Null if
 * nothing changes.
 */
private fun implantReplacementAction(fit: Fit, slotIndex: Int, newType: ImplantType?, preserveEnabledState: Boolean = false): FitEditingAction? {
    val current = fit.implants.fitted.find { it.type.slotIndex == slotIndex }
    if (current?.type == newType) return null
    val prevType = current?.type
    val prevEnabled = current?.enabled ?: true
    val newEnabled = if (preserveEnabledState) prevEnabled else true
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() = replace(newType, newEnabled)

        override fun FittingEngine.ModificationScope.revertEdit() = replace(prevType, prevEnabled)

        // The implants are kept in the order of their slots
        private fun FittingEngine.ModificationScope.replace(type: ImplantType?, enabled: Boolean) {
            fit.implants.fitted.find { it.type.slotIndex == slotIndex }?.let { removeImplant(fit, it) }
            if (type != null)
                setEnabled(fitImplant(fit, type, fit.implants.fitted.count { it.type.slot < type.slot }), enabled)
        }
    }
}

private fun toggleImplantEnabledAction(fit: Fit, slotIndex: Int) = object : FitEditingAction {
    override fun FittingEngine.ModificationScope.performEdit() {
        fit.implants.fitted.find { it.type.slotIndex == slotIndex }?.let { setEnabled(it, !it.enabled) }
    }

    override fun FittingEngine.ModificationScope.revertEdit() = performEdit()
}

/**
 * The edits of an implant slot.
 */
class ImplantSlotActions(
    private val fit: (ImplantType, preserveEnabledState: Boolean, triggerCarouselAnimation: Boolean) -> Unit,
    val clear: () -> Unit,
    val toggleEnabled: () -> Unit,
) {
    fun fitImplant(type: ImplantType, preserveEnabledState: Boolean, triggerCarouselAnimation: Boolean = false) =
        fit(type, preserveEnabledState, triggerCarouselAnimation)
}

/**
 * The edits of the implant slot [slotIndex] of this fit, done through [undoQueue]; fitting with
 * the carousel animation also performs [triggerCarouselAnimation].
 */
@Composable
fun Fit.rememberImplantSlotActions(
    slotIndex: Int,
    undoQueue: FitEditorUndoRedoQueue,
    triggerCarouselAnimation: UndoRedoAction<FitEditorUndoRedoContext>,
): ImplantSlotActions {
    val fit = this
    return rememberSlotActions(fit, slotIndex, undoQueue) {
        ImplantSlotActions(
            fit = { type, preserveEnabledState, animate ->
                if (!stale) implantReplacementAction(fit, slotIndex, type, preserveEnabledState)?.let {
                    undoQueue.performAndAppend(undoRedoTogether(it, triggerCarouselAnimation.takeIf { animate }))
                }
            },
            clear = {
                if (!stale) implantReplacementAction(fit, slotIndex, null)?.let {
                    undoQueue.performAndAppend(undoRedoTogether(it, markStaleAction()))
                }
            },
            toggleEnabled = {
                if (!stale) undoQueue.performAndAppend(toggleImplantEnabledAction(fit, slotIndex))
            },
        )
    }
}

/**
 * Fits the implant into its slot of [fit], replacing the implant there.
 */
fun FitEditorUndoRedoQueue.fitImplant(fit: Fit, type: ImplantType) {
    implantReplacementAction(fit, type.slotIndex, type)?.let { performAndAppend(it) }
}

/**
 * Fits the implants of the set into their slots of [fit].
 */
fun FitEditorUndoRedoQueue.fitImplantSet(fit: Fit, set: ImplantSet) {
    performAndAppend(groupUndoRedoActions(set.implantTypes.mapNotNull { implantReplacementAction(fit, it.slotIndex, it) }))
}
