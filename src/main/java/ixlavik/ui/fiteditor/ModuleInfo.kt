/*
 * Captures everything needed to put a module back into a slot: the slot index, module type, loaded
 * charge type, state and any spool-up or adaptation cycles. One instance is usually built from a
 * live Module. removeFrom and fitTo then run inside a FittingEngine modification scope, so a
 * module can be taken out and later fitted again with the same settings.
 */
package ixlavik.ui.fiteditor

import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module

class ModuleInfo(
        private val slotIndex: Int,
        private val moduleType: ModuleType,
        private val chargeType: ChargeType?,
        private val moduleState: Module.State?,
        private val spoolupCycles: SpoolupCycles?,
        private val adaptationCycles: AdaptationCycles?
) {
    /**
     * The charge type is null when no charge is loaded.
     */
    constructor(
            slotIndex: Int, module: Module
    ) : this(
            slotIndex,
            module.type,
            module.loadedCharge?.type,
            module.state,
            module.spoolupCycles,
            module.adaptationCycles
    )

    /**
     * The rack comes from the module type's slot type, so this removes whatever sits at that rack
     * and index.
     */
    fun removeFrom(scope: FittingEngine.ModificationScope, fit: Fit) {
        scope.removeModule(fit, moduleType.slotType, slotIndex)
    }

    /**
     * The module must be fitted first, because the state, charge and cycles are all applied to the
     * module that fitModule returns. A null state or charge leaves the new module's default as it
     * is.
     */
    fun fitTo(scope: FittingEngine.ModificationScope, fit: Fit) {
        val module = scope.fitModule(fit, moduleType, slotIndex)
        moduleState?.let {
            scope.setState(module, it)
        }
        chargeType?.let {
            scope.setCharge(module, it)
        }
        // Cycles are only restored if the new module supports them
        module.spoolupCyclesProperty?.let {
            spoolupCycles?.let {
                module.setSpoolupCycles(scope, spoolupCycles)
            }
        }
        module.adaptationCyclesProperty?.let {
            adaptationCycles?.let {
                module.setAdaptationCycles(scope, adaptationCycles)
            }
        }
    }
}
