package ixlavik.ui.fiteditor

import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isTurret
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fits.defaultState
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module

/**
 * The order of the racks in the fit editor.
 */
val MODULE_RACK_ORDER = listOf(ModuleSlotType.HIGH, ModuleSlotType.MEDIUM, ModuleSlotType.LOW, ModuleSlotType.RIG)

/**
 * Slots of a rack shown in one row: one slot, or the slots of identical weapons grouped together.
 */
data class ModuleSlotGroup(val slotType: ModuleSlotType, val slotIndices: List<Int>)

/**
 * The rows of the rack of [slotType] of [fit]: a slot each, except that, with [groupWeapons], the
 * slots of identical weapons are grouped in the row of the first of them.
 */
fun moduleGrouping(fit: Fit, slotType: ModuleSlotType, groupWeapons: Boolean): List<ModuleSlotGroup> {
    val slots = fit.modules.slotsInRack(slotType)
    val eveData = IxlavikContext.eveData
    fun ModuleType.isWeapon() = eveData.isTurret(this) || eveData.isMissileLauncher(this)
    val groupedSlots = LinkedHashMap<Any, MutableList<Int>>()
    slots.forEachIndexed { index, module ->
        val key: Any = if (groupWeapons && (module != null) && module.type.isWeapon()) module.type else index
        groupedSlots.getOrPut(key) { mutableListOf() }.add(index)
    }
    return groupedSlots.values.map { ModuleSlotGroup(slotType, it) }
}

/**
 * The state of the fit editor kept for each fit while the program runs.
 */
class FitEditorFitSavedState {
    var groupWeapons = false
}

private val savedFitStates = java.util.WeakHashMap<Fit, FitEditorFitSavedState>()

fun Fit.savedEditorState(): FitEditorFitSavedState = synchronized(savedFitStates) { savedFitStates.getOrPut(this) { FitEditorFitSavedState() } }

/**
 * The charge loaded into a module of [moduleType] newly fitted to [fit]: the charge of another such
 * module of the fit, or else the first of the module's charge grouping (which may be no charge).
 */
fun EveData.preloadedCharge(fit: Fit, moduleType: ModuleType): ChargeType? =
    fit.modules.all.firstNotNullOfOrNull { module -> module.loadedCharge?.type?.takeIf { module.type == moduleType } }
        ?: chargeGrouping(this, moduleType).flatten().firstOrNull()

/**
 * The charge loaded into a module of [moduleType] that replaces [replacedModule]: the replaced
 * module's charge if the new one can load it, or else the [preloadedCharge].
 */
fun EveData.preloadedChargeWhenReplacingModule(fit: Fit, moduleType: ModuleType, replacedModule: Module): ChargeType? =
    replacedModule.loadedCharge?.type?.takeIf { moduleType.canLoadCharge(it) } ?: preloadedCharge(fit, moduleType)

/**
 * Replaces the modules in the [slotIndices] of the rack of [slotType] of [fit] with modules of
 * [newType] (none if null); the new modules keep the replaced ones' state if they can have it, and
 * their charge if they can load it. Null if nothing changes.
 */
fun replaceModulesAction(fit: Fit, slotType: ModuleSlotType, slotIndices: List<Int>, newType: ModuleType?): FitEditingAction? {
    val rack = fit.modules.slotsInRack(slotType)
    val oldModules = slotIndices.mapNotNull { index -> rack.getOrNull(index)?.let { ModuleInfo(index, it) } }
    if (slotIndices.all { rack.getOrNull(it)?.type == newType }) return null
    val eveData = IxlavikContext.eveData
    val newModules = if (newType == null) emptyList() else slotIndices.map { index ->
        val replaced = rack.getOrNull(index)
        val defaultState = eveData.defaultState(newType)
        ModuleInfo(
            index,
            newType,
            if (replaced == null) eveData.preloadedCharge(fit, newType) else eveData.preloadedChargeWhenReplacingModule(fit, newType, replaced),
            replaced?.state?.takeIf { it <= defaultState || defaultState == Module.State.ACTIVE } ?: defaultState,
            null,
            null,
        )
    }
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            oldModules.forEach { it.removeFrom(this, fit) }
            newModules.forEach { it.fitTo(this, fit) }
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            newModules.forEach { it.removeFrom(this, fit) }
            oldModules.forEach { it.fitTo(this, fit) }
        }
    }
}

/**
 * Sets, for the modules in the [slotIndices] of the rack of [slotType] of [fit], the value that
 * [get] reads and [set] sets.
 */
private fun <T> setModulesValueAction(
    fit: Fit,
    slotType: ModuleSlotType,
    slotIndices: List<Int>,
    value: T,
    get: (Module) -> T,
    set: FittingEngine.ModificationScope.(Module, T) -> Unit,
): FitEditingAction? {
    fun modules() = slotIndices.mapNotNull { fit.modules.slotsInRack(slotType).getOrNull(it) }
    val oldValues = modules().map(get)
    if (oldValues.all { it == value }) return null
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() = modules().forEach { set(it, value) }

        override fun FittingEngine.ModificationScope.revertEdit() = modules().zip(oldValues).forEach { (module, old) -> set(module, old) }
    }
}

fun setModulesStateAction(fit: Fit, slotType: ModuleSlotType, slotIndices: List<Int>, state: Module.State) =
    setModulesValueAction(fit, slotType, slotIndices, state, Module::state) { module, value -> setState(module, value) }

fun setModulesChargeAction(fit: Fit, slotType: ModuleSlotType, slotIndices: List<Int>, charge: ChargeType?) =
    setModulesValueAction(fit, slotType, slotIndices, charge, { it.loadedCharge?.type }) { module, value -> setCharge(module, value) }

/**
 * The state a module toggles to from [state] with the key of [toggledState] (active, online or
 * overloaded): between the toggled state and the one below it; null if the module can't have it.
 */
fun EveData.toggledModuleState(moduleType: ModuleType, state: Module.State, toggledState: Module.State): Module.State? {
    if (toggledState > defaultState(moduleType).let { if (it == Module.State.ACTIVE) Module.State.OVERLOADED else it }) return null
    return if (state >= toggledState) Module.State.entries[toggledState.ordinal - 1] else toggledState
}
