/*
 * Builds text-search suggesters over the game data held by EveData, each turning a query string
 * into an ordered list of matching types. Most indexes are started in onBackgroundThread when the
 * object is constructed, and a few are built lazily on first use. Callers read them as delegated
 * properties or through getOrWaitForCompleted. The @Composable remember* methods narrow a shared
 * index with filterResults to a fitting constraint, and keep that filtered function until their
 * remember keys change. A shared charge ranking and a group/meta-group comparator set the order of
 * results across several indexes.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantSet
import eve.data.ModuleSlotType
import eve.data.ordering.AGENCY_BOOSTER_COMPARATOR
import eve.data.ordering.CLASSIC_BOOSTER_COMPARATOR
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isLowTierPirateFactionItem
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.MaterialType
import eve.data.types.ModuleOrDroneType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.Fit
import ixlavik.fitting.canDroneTypeBeFitted
import ixlavik.fitting.items.Ship
import ixlavik.utils.autoSuggest
import ixlavik.utils.filterResults
import ixlavik.utils.getOrWaitForCompleted
import ixlavik.utils.getValue
import ixlavik.utils.onBackgroundThread

class EveAutoSuggest(private val eveData: EveData) {

    /**
     * Items with equal groupId and metaGroupId compare as equal; cargoItemTypes adds a name
     * tiebreak on top of this.
     */
    private val stdAutoSuggestComparator: Comparator<EveItemType> =
        compareBy<EveItemType> { it.groupId }
            .then(compareBy { it.metaGroupId })

    val shipTypes by onBackgroundThread {
        autoSuggest(eveData.shipTypes, 2, { shipType -> shipType.name })
    }

    /**
     * One index is built per distinct (slot type, rig size) pair found among the modules.
     * rememberForModules looks up non-rig slots with a null rig size, so Map.getValue finds such a
     * group only if those modules carry a null rigSize; otherwise it throws.
     */
    private val moduleNamesBySlot =
        eveData.moduleTypes
            .groupBy { modType -> modType.slotType to modType.rigSize }
            .mapValues { (_, moduleTypes) ->
                onBackgroundThread {
                    autoSuggest(moduleTypes, minHitsPerCharacter = 2, transform = ModuleType::name, stdAutoSuggestComparator, canBeEmpty = true)
                }
            }

    // Orders charges: empire navy, tech 1, tech 2, low-tier pirate, then everything else
    private val chargeTypeAutosuggestComparator = Comparator<ChargeType> { a, b ->
        fun typeScore(chargeType: ChargeType): Int {
            // The branches are checked in order, so a charge that passes several tests gets the
            // first score. For example, a tech 2 charge scores 2 and a low-tier pirate charge
            // scores 3, so the tech 2 charge is listed first. Charges with the same score compare
            // as equal.
            return when {
                with(eveData) { chargeType.isEmpireNavyFactionItem() } -> 0
                chargeType.metaGroupId == eveData.metaGroups.tech1.id -> 1
                chargeType.metaGroupId == eveData.metaGroups.tech2.id -> 2
                with(eveData) { chargeType.isLowTierPirateFactionItem() } -> 3
                else -> 4
            }
        }
        compareValues(typeScore(a), typeScore(b))
    }

    @Composable
    fun rememberForModules(ship: Ship, slotType: ModuleSlotType): suspend (String) -> List<ModuleType> {
        // Only rig slots are split by size; every other slot type shares the null-keyed index.
        val rigSize =
            if (slotType == ModuleSlotType.RIG) {
                ship.type.fitting.rigSize
            } else {
                null
            }

        // This runs on every recomposition, outside remember, and may wait until the background
        // index is ready.
        val moduleSuggest = moduleNamesBySlot.getValue(slotType to rigSize).getOrWaitForCompleted()
        // The ship's canFitModuleKeys are spread into the remember keys, so the canFit filter is
        // rebuilt whenever any of them changes, and not otherwise.
        return remember(ship, slotType, *ship.canFitModuleKeys.toTypedArray()) {
            filterResults(moduleSuggest, ship::canFit)
        }
    }

    @Composable
    fun rememberForChargeTypes(moduleType: ModuleType): suspend (String) -> List<ChargeType> {
        // A fresh index over this module's charges is built each time moduleType changes, with a
        // minimum of one hit per character.
        return remember(moduleType) {
            autoSuggest(eveData.chargesForModule(moduleType), 1, ChargeType::name, chargeTypeAutosuggestComparator)
        }
    }

    /**
     * Built lazily on the first thread that reads it, not on the background thread. It covers only
     * charges that have a damagePattern.
     */
    val ammo: (suspend (String) -> List<ChargeType>) by lazy {
        autoSuggest(eveData.chargeTypes.filter { it.damagePattern != null }, 1, ChargeType::name, chargeTypeAutosuggestComparator)
    }

    private val droneTypes by
        onBackgroundThread {
            autoSuggest(eveData.droneTypes, 2, DroneType::name, stdAutoSuggestComparator, canBeEmpty = true)
        }

    @Composable
    fun rememberForDroneTypes(fit: Fit): suspend (String) -> List<DroneType> {
        // These three figures are the remember keys, so other changes to the fit reuse the cached
        // filter. Capacity is truncated by toInt, so 37.5 becomes 37.
        val fitBandwidth = fit.drones.bandwidth.total.toDouble()
        val fitCapacity = fit.drones.capacity.total.toInt()
        val maxActiveDrones = fit.drones.activeCount.total.toInt()
        return remember(fitBandwidth, fitCapacity, maxActiveDrones) {
            filterResults(droneTypes) { droneType -> canDroneTypeBeFitted(droneType, fitBandwidth, fitCapacity, maxActiveDrones) }
        }
    }

    val damageDrones: suspend (String) -> List<DroneType> by lazy {
        autoSuggest(eveData.droneTypes.filter { it.damagePattern != null }, 1, DroneType::name, stdAutoSuggestComparator, canBeEmpty = true)
    }

    /**
     * Results are bucketed as charges, then materials, then implants, then everything else.
     * Charges only fall in bucket 0, so the tiebreak sees two charges, or two non-charges from the
     * same bucket.
     */
    val cargoItemTypes by onBackgroundThread {
        autoSuggest(
            eveData.cargoItemTypes,
            minHitsPerCharacter = 2,
            EveItemType::name,
        comparator =
            Comparator.comparing<EveItemType, Int> {
                when (it) {
                    is ChargeType -> 0
                    is MaterialType -> 1
                    is ImplantType -> 2
                    else -> 3
                }
            }.then { a, b ->
                if (a is ChargeType && b is ChargeType) {
                    chargeTypeAutosuggestComparator.compare(a, b)
                } else {
                    // A group/meta-group tie falls back to alphabetical order by name.
                    stdAutoSuggestComparator.compare(a, b).takeUnless { it == 0 } ?: a.name.compareTo(b.name)
                }
            },
        )
    }

    /**
     * Uses the same items as cargoItemTypes but passes no comparator.
     */
    val pricedItemTypes by onBackgroundThread { autoSuggest(eveData.cargoItemTypes, minHitsPerCharacter = 2, EveItemType::name) }

    val allMarketItems by lazy {
        // Flattening keeps repeats, so an item listed under several market groups enters the input
        // once per group. It requires three hits per character, more than the other indexes.
        autoSuggest(eveData.itemTypesByMarketGroup.values.flatten(), minHitsPerCharacter = 3, transform = EveItemType::name)
    }

    val implantTypes by
        onBackgroundThread {
            // The comparators apply in sequence, and each one breaks ties left by the one before.
            // Name is the final tiebreak.
            autoSuggest(
                eveData.implantTypes,
                2,
                EveItemType::name,
                IMPLANT_NUMBERS_COMPARATOR
                    .then(LEARNING_IMPLANTS_COMPARATOR)
                    .then(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR)
                    .then(SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR)
                    .then(compareBy<ImplantType> { it.name }),
            )
        }

    val implantSets by
        onBackgroundThread { autoSuggest(eveData.implantTypes.implantSets, 2, ImplantSet::displayName, compareBy(ImplantSet::grade, ImplantSet::name)) }

    @Composable
    fun rememberForImplantTypes(implantSlot: Int): suspend (String) -> List<ImplantType> {
        return remember(implantSlot) {
            // One shared implant index is filtered per slot number. The filter is rebuilt only
            // when implantSlot changes.
            filterResults(implantTypes) { implant -> implant.slot == implantSlot }
        }
    }

    val boosterTypes by
        onBackgroundThread {
            autoSuggest(
                eveData.boosterTypes,
                2,
                BoosterType::name,
                CLASSIC_BOOSTER_COMPARATOR
                    .then(AGENCY_BOOSTER_COMPARATOR)
                    .then(compareBy<BoosterType> { it.name }),
            )
        }

    @Composable
    fun rememberForBoosterTypes(boosterSlot: Int): suspend (String) -> List<BoosterType> {
        return remember(boosterSlot) {
            // Works like the implant slot filter, applied to the booster index.
            filterResults(boosterTypes) { booster -> booster.slot == boosterSlot }
        }
    }

    /**
     * One index is built per ship type that has tactical modes. Modes are searched by
     * EveData.shortName rather than by their full name.
     */
    private val tacticalModesByShipType =
        eveData.tacticalModeTypesByShipType.mapValues { (_, modesByIndex) ->
            onBackgroundThread {
                autoSuggest(
                    modesByIndex.values,
                    minHitsPerCharacter = 1,
                    { mode -> eveData.shortName(mode) },
                    compareBy<TacticalModeType> { it.name },
                )
            }
        }

    fun tacticalModes(shipType: ShipType): suspend (String) -> List<TacticalModeType> {
        // Asking for a ship type without modes throws immediately. Otherwise the call may wait
        // until the background build finishes.
        return tacticalModesByShipType.getOrElse(shipType) {
            throw IllegalArgumentException("The ship type $shipType does not use tactical modes")
        }.getOrWaitForCompleted()
    }

    val environmentTypes by
        onBackgroundThread { autoSuggest(eveData.environmentTypes, minHitsPerCharacter = 1, EnvironmentType::name, compareBy<EnvironmentType> { it.name }) }

    private val subsystemTypesByShipTypeAndKind =
        eveData.subsystemTypeByShipType.mapValues { (_, subsystemTypeByKind) ->
            ValueByEnum(
                SubsystemType.Kind.values().map { subsystemKind ->
                    onBackgroundThread {
                        autoSuggest(
                            subsystemTypeByKind[subsystemKind],
                            minHitsPerCharacter = 1,
                            { it.shortName(roman = false) },
                            compareBy<SubsystemType> { it.name },
                        )
                    }
                }.toTypedArray(),
            )
        }

    fun subsystemTypes(shipType: ShipType, subsystemKind: SubsystemType.Kind): suspend (String) -> List<SubsystemType> {
        // A missing ship type or a missing kind both end in the same IllegalArgumentException.
        return subsystemTypesByShipTypeAndKind[shipType]?.get(subsystemKind)?.getOrWaitForCompleted()
            ?: throw IllegalArgumentException("Ship type $shipType cannot fit subsystems of kind $subsystemKind")
    }

    /**
     * The hostile and friendly sets use separate predicates, so a type matching both appears in
     * both indexes.
     */
    val hostileModulesAndDrones by filteredModulesAndDrones(eveData::isOffensive)

    val friendlyModulesAndDrones by filteredModulesAndDrones(eveData::isAssistive)

    /**
     * Each call starts its own background build over the modules followed by the drones that pass
     * the predicate. The two delegates above each hold one such build.
     */
    private fun filteredModulesAndDrones(predicate: (ModuleOrDroneType) -> Boolean) = onBackgroundThread {
        autoSuggest(
            eveData.moduleTypes.filter(predicate) + eveData.droneTypes.filter(predicate),
            minHitsPerCharacter = 2,
            ModuleOrDroneType::name,
            stdAutoSuggestComparator,
            true,
        )
    }
}
