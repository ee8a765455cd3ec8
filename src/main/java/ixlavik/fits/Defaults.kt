package ixlavik.fits

import eve.data.Effect
import eve.data.EveData
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem
import ixlavik.storage.StoredFit

/**
 * Whether the fit is marked as its composition's flagship; a fit that isn't stored is not.
 */
val Fit.isFlagship: Boolean
    get() = IxlavikContext.fits.handleOfOrNull(this)?.storedFit?.isFlagship ?: false

/**
 * The subsystems of a fit that uses them, which has one of each kind; null for other fits.
 */
val Fit.requiredSubsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem>?
    get() = subsystemByKind?.let { subsystems ->
        valueByEnum { kind -> subsystems[kind] ?: error("$this has no $kind subsystem") }
    }

private val ActivatedEffectCategories = setOf(Effect.Category.ACTIVE, Effect.Category.TARGET, Effect.Category.AREA)

/**
 * The state a newly fitted module is put in: active if it can be activated, else online.
 */
fun EveData.defaultState(moduleType: ModuleType): Module.State =
    if (moduleType.effectReferences.any { effects[it].category in ActivatedEffectCategories })
        Module.State.ACTIVE
    else
        Module.State.ONLINE

/**
 * The tactical mode a new fit of the ship is in.
 */
fun defaultStoredTacticalMode(eveData: EveData, shipType: ShipType) =
    StoredFit.StoredTacticalMode(eveData.tacticalModeTypes(shipType).values.first())

/**
 * The subsystems a new fit of the ship has: the first of each kind.
 */
fun defaultSubsystems(eveData: EveData, shipType: ShipType): ValueByEnum<SubsystemType.Kind, SubsystemType> =
    eveData.subsystemTypes(shipType).let { subsystems -> valueByEnum { subsystems[it].first() } }
