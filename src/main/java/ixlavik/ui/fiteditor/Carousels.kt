/*
 * Builds the lists of alternative types that the fit editor offers for a module, charge, drone,
 * implant, booster, environment, tactical mode or subsystem. Each composable asks EveData for
 * types related to the current one: the same variation parent, the same market group, the same
 * drone kind, or the same ship. It then drops those the given tournament rules reject, sorts the
 * rest and wraps them in a Carousel; the drone function returns a plain list instead. Results are
 * cached with Compose remember, keyed on the inputs that shape each list, so a lookup reruns only
 * when one of those keys changes.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.EveData
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isArmorMaintenanceBot
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isEcmDrone
import eve.data.typeid.isEnergyNeutralizerDrone
import eve.data.typeid.isHullMaintenanceBot
import eve.data.typeid.isHybridUseDrone
import eve.data.typeid.isMiningDrone
import eve.data.typeid.isSensorDampeningDrone
import eve.data.typeid.isShieldMaintenanceBot
import eve.data.typeid.isStasisWebifyingDrone
import eve.data.typeid.isTargetPaintingDrone
import eve.data.typeid.isTrackingDisruptingDrone
import eve.data.typeid.isAbyssalStorm
import eve.data.typeid.isMetaliminalStorm
import eve.data.typeid.isWormhole
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import ixlavik.IxlavikContext
import ixlavik.fits.isFlagship
import ixlavik.fitting.Fit
import ixlavik.fitting.canDroneTypeBeFitted
import ixlavik.tournaments.TournamentRules
import ixlavik.tournaments.hasEnvironments
import ixlavik.tournaments.isBoosterLegal
import ixlavik.tournaments.isChargeLegal
import ixlavik.tournaments.isDroneLegal
import ixlavik.tournaments.isImplantLegal
import ixlavik.tournaments.isModuleLegal
import ixlavik.utils.metaGroupOrder

@Composable
fun rememberModuleCarousel(fit: Fit, moduleType: ModuleType): Carousel<ModuleType> {
    // A mutated module returns before any lookup or remember, so its carousel holds only itself.
    if (moduleType.mutation != null) {
        return Carousel(listOf(moduleType))
    }

    // These are read outside remember so they can act as its keys; a change of ship, flagship
    // status or active rules rebuilds the list.
    val shipType = fit.ship.type
    val isFlagship = fit.isFlagship
    val tournamentRules = IxlavikContext.tournaments.activeRules
    return remember(
        moduleType.variationParentTypeId,
        shipType,
        tournamentRules,
        isFlagship,
    ) {
        // Variations sort by meta group order, then meta level, powergrid, CPU and capacitor need
        // (a null counts as 0), with itemId as the final tiebreak. A meta group missing from
        // metaGroupOrder gives null, which compareBy places before every number.
        Carousel(
            IxlavikContext.eveData
                .moduleTypesByVariationParentTypeId(moduleType.variationParentTypeId)
                .let {
                    if (tournamentRules != null) {
                        it.filter { type ->
                            with(IxlavikContext.eveData) {
                                isModuleLegal(tournamentRules, type, shipType, isFlagship)
                            }
                        }
                    } else {
                        it.toList()
                    }
                }
                .sortedWith(
                    compareBy<ModuleType> { metaGroupOrder[it.metaGroupId] }
                        .thenBy { it.metaLevel ?: 0 }
                        .thenBy { it.powerNeed ?: 0 }
                        .thenBy { it.cpuNeed ?: 0 }
                        .thenBy { it.capacitorNeed ?: 0 }
                        .thenBy { it.itemId }
                )
        )
    }
}

@Composable
fun rememberChargeCarousel(
    moduleType: ModuleType,
    tournamentRules: TournamentRules?
): Carousel<ChargeType?> {
    // The charge list is the module's charge grouping flattened into one list, rebuilt only when
    // the module type or rules change.
    return remember(moduleType, tournamentRules) {
        Carousel(
            chargeGrouping(IxlavikContext.eveData, moduleType)
                .flatten()
                .let {
                    if (tournamentRules != null) {
                        // Null entries skip the legality check, so they stay in the carousel under
                        // any rules.
                        it.filter { chargeType ->
                            (chargeType == null) || with(IxlavikContext.eveData) {
                                isChargeLegal(
                                    tournamentRules,
                                    chargeType,
                                    moduleType
                                )
                            }
                        }
                    } else {
                        it.toList()
                    }
                },
        )
    }
}

/**
 * Sorts by meta level (null as 0), then non-"Augmented" names before "Augmented" ones, because
 * false sorts before true. "Integrated" names are ordered the same way, then by primary damage
 * type, then by itemId. For example, two meta-5 drones of which only one is "Augmented" come out
 * with the other one first.
 */
private val STD_DRONE_CAROUSEL_ORDER = compareBy<DroneType> { it.metaLevel ?: 0 }
    .thenBy { it.name.contains("Augmented") }
    .thenBy { it.name.contains("Integrated") }
    .thenBy { it.damagePattern?.primaryDamageType }
    .thenBy { it.itemId }

/** Predicates identifying drone kinds; the carousel of such a drone holds all drones of its kind. */
private val DroneKinds = listOf<(EveData, DroneType) -> Boolean>(
    { data, drone -> with(data) { drone.isTargetPaintingDrone() } },
    { data, drone -> with(data) { drone.isStasisWebifyingDrone() } },
    { data, drone -> with(data) { drone.isSensorDampeningDrone() } },
    { data, drone -> with(data) { drone.isTrackingDisruptingDrone() } },
    { data, drone -> with(data) { drone.isEnergyNeutralizerDrone() } },
    { data, drone -> with(data) { drone.isEcmDrone() } },
    { data, drone -> with(data) { drone.isShieldMaintenanceBot() } },
    { data, drone -> with(data) { drone.isArmorMaintenanceBot() } },
    { data, drone -> with(data) { drone.isHullMaintenanceBot() } },
)

@Composable
private fun rememberCarouselCombatDroneTypes(droneType: DroneType): List<DroneType> {
    // A drone without a market group has nothing to group by, so its list is just itself.
    val marketGroup = droneType.marketGroup
        ?: return listOf(droneType)

    // Cached per market group; hybrid-use drones from that group are left out, and the rest follow
    // the standard drone order.
    return remember(marketGroup) {
        IxlavikContext.eveData.droneTypesByMarketGroup(marketGroup)
            .filter { with(IxlavikContext.eveData) { !it.isHybridUseDrone() } }
            .sortedWith(STD_DRONE_CAROUSEL_ORDER)
    }
}

@Composable
private fun rememberCarouselDroneTypesByVariationParentTypeId(droneType: DroneType): List<DroneType> {
    // Used for mining drones; the list holds every drone sharing the variation parent, in the
    // standard drone order.
    return remember(droneType.variationParentTypeId) {
        IxlavikContext.eveData
            .droneTypesByVariationParentTypeId(droneType.variationParentTypeId)
            .sortedWith(STD_DRONE_CAROUSEL_ORDER)
    }
}

@Composable
private fun rememberCarouselDroneTypesByKind(filter: (EveData, DroneType) -> Boolean): List<DroneType> {
    // The key is the predicate itself; callers pass entries of DroneKinds, which are fixed lambda
    // instances, so the cache stays valid across recompositions. Matches sort by bandwidth, then
    // meta level.
    return remember(filter) {
        IxlavikContext.eveData.droneTypes
            .filter { filter(IxlavikContext.eveData, it) }
            .sortedWith(compareBy<DroneType> { it.bandwidthUsed }.thenBy { it.metaLevel ?: 0 })
    }
}

@Composable
fun rememberCarouselDroneTypes(
    droneType: DroneType,
    fit: Fit,
    tournamentRules: TournamentRules? = null
): List<DroneType> {
    // A mutated drone returns before any remember call, with only itself in the list.
    if (droneType.mutation != null) {
        return listOf(droneType)
    }

    // Combat drones (isCombatDrone with false) group by market group, and mining drones by
    // variation parent. Any other drone takes the first DroneKinds predicate it satisfies, so the
    // list's order decides ties. A drone matching no predicate gets a list holding only itself.
    val carouselDroneTypes = if (with(IxlavikContext.eveData) { droneType.isCombatDrone(false) }) {
        rememberCarouselCombatDroneTypes(droneType = droneType)
    } else if (!with(IxlavikContext.eveData) { droneType.isMiningDrone() }) {
        val kind = DroneKinds.firstOrNull { it(IxlavikContext.eveData, droneType) }
        if (kind != null) {
            rememberCarouselDroneTypesByKind(kind)
        } else {
            listOf(droneType)
        }
    } else {
        rememberCarouselDroneTypesByVariationParentTypeId(droneType = droneType)
    }
    // Fit totals become remember keys; capacity and active count are cut to Int by toInt, so 37.9
    // becomes 37.
    val fitBandwidth = fit.drones.bandwidth.total
    val fitCapacity = fit.drones.capacity.total.toInt()
    val maxActiveDrones = fit.drones.activeCount.total.toInt()

    return remember(
        droneType,
        carouselDroneTypes,
        fitBandwidth,
        fitCapacity,
        maxActiveDrones,
        tournamentRules
    ) {
        // isDroneLegal receives the rules even when they are null. The fit check uses the current
        // totals, so the result may leave out the given drone itself or be empty.
        carouselDroneTypes
            .filter { d ->
                with(IxlavikContext.eveData) {
                    isDroneLegal(tournamentRules, d)
                } && canDroneTypeBeFitted(
                    d,
                    fitBandwidth,
                    fitCapacity,
                    maxActiveDrones
                )
            }
    }
}

@Composable
fun rememberImplantCarousel(
    implantType: ImplantType,
    tournamentRules: TournamentRules?
): Carousel<ImplantType> {
    // Implants sharing the variation parent are sorted by three chained comparators; a later
    // comparator decides only when the earlier ones tie.
    return remember(implantType.variationParentTypeId, tournamentRules) {
        Carousel(
            IxlavikContext.eveData
                .implantTypes
                .byVariationParentTypeId(implantType.variationParentTypeId)
                .let {
                    if (tournamentRules != null) {
                        it.filter { type ->
                            with(IxlavikContext.eveData) {
                                isImplantLegal(
                                    tournamentRules,
                                    type
                                )
                            }
                        }
                    } else {
                        it.toList()
                    }
                }
                .sortedWith(
                    IMPLANT_NUMBERS_COMPARATOR
                        .then(LEARNING_IMPLANTS_COMPARATOR)
                        .then(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR)
                ),
        )
    }
}

@Composable
fun rememberBoosterCarousel(
    boosterType: BoosterType,
    tournamentRules: TournamentRules?
): Carousel<BoosterType> {
    // The attribute table is built inside remember, so it is read again only when the variation
    // parent or rules change.
    return remember(boosterType.variationParentTypeId, tournamentRules) {
        // Attributes by which boosters can be ordered, and whether a higher value is better
        val pairs = listOf(
            IxlavikContext.eveData.attributes.shieldBoostMultiplier to true,
            IxlavikContext.eveData.attributes.armorDamageAmountBonus to true,
            IxlavikContext.eveData.attributes.capacitorCapacityBonus to true,
            IxlavikContext.eveData.attributes.signatureRadiusBonus to false,
            IxlavikContext.eveData.attributes.trackingSpeedBonus to true,
            IxlavikContext.eveData.attributes.rangeSkillBonus to true,
            IxlavikContext.eveData.attributes.falloffBonus to true,
            IxlavikContext.eveData.attributes.aoeCloudSizeBonus to false,
            IxlavikContext.eveData.attributes.velocityBonus to true,
            IxlavikContext.eveData.attributes.damageMultiplierBonus to true,
        )
        Carousel(
            IxlavikContext.eveData.boosterTypesByVariationParentTypeId(boosterType.variationParentTypeId)
                .let {
                    if (tournamentRules != null) {
                        it.filter { type ->
                            with(IxlavikContext.eveData) { isBoosterLegal(tournamentRules, type) }
                        }
                    } else {
                        it.toList()
                    }
                }
                .let { types ->
                    val commonAttribute = pairs.firstOrNull {
                        // The first attribute, in table order, that every remaining booster has
                        // sets the sort key. An empty booster list satisfies all() for the first
                        // entry, which is harmless since there is nothing to sort.
                        types.all { type ->
                            type.hasAttribute(
                                it.first
                            )
                        }
                    }
                    // With no attribute shared by all the boosters, they sort by name alone.
                    if (commonAttribute == null) {
                        types.sortedBy { it.name }
                    } else {
                        val (key, ascending) = commonAttribute
                        // Negating the value turns ascending sort into descending; with false,
                        // bonuses -5 and -10 become 5 and 10, so -5 comes first.
                        val multiplier = if (ascending) 1 else -1
                        // Equal attribute values fall back to name order.
                        types.sortedWith(compareBy<BoosterType> { it.attributeValue(key) * multiplier }.thenBy { it.name })
                    }
                }
        )
    }
}

@Composable
fun rememberEnvironmentCarousel(
    environmentType: EnvironmentType,
    tournamentRules: TournamentRules?
): Carousel<EnvironmentType> {
    return remember(environmentType.variationParentTypeId, tournamentRules) {
        // When the rules report no environments, the carousel holds only the given type and skips
        // the lookup.
        if (!tournamentRules.hasEnvironments) {
            return@remember Carousel(listOf(environmentType))
        }

        Carousel(
            IxlavikContext.eveData
                .environmentTypesByVariationParentTypeId(environmentType.variationParentTypeId)
                .sortedWith(
                    compareBy<EnvironmentType>({
                        // Wormholes sort by full name and abyssal storms by the last word of their
                        // name, so "A B C" keys on "C". Metaliminal storms sort by whether the
                        // name starts with "Strong", with the others first. itemId breaks ties.
                        with(IxlavikContext.eveData) {
                            if (it.isWormhole()) {
                                it.name
                            } else if (it.isMetaliminalStorm()) {
                                it.name.startsWith("Strong")
                            } else if (it.isAbyssalStorm()) {
                                it.name.substringAfterLast(' ')
                            } else {
                                it.name
                            }
                        }
                    }).thenBy { it.itemId }
                ),
        )
    }
}

@Composable
fun rememberTacticalModeCarousel(
    shipType: ShipType,
): Carousel<TacticalModeType> {
    // The ship's tactical modes are taken from the map's values and ordered by kind.
    return remember(shipType) {
        Carousel(
            IxlavikContext.eveData
                .tacticalModeTypes(shipType)
                .values
                .sortedBy { it.kind },
        )
    }
}

@Composable
fun rememberSubsystemCarousel(
    shipType: ShipType,
    subsystemKind: SubsystemType.Kind,
): Carousel<SubsystemType> {
    // Only subsystems of the requested kind for this ship are listed, in itemId order, cached per
    // ship and kind.
    return remember(shipType, subsystemKind) {
        Carousel(
            IxlavikContext.eveData
                .subsystemTypes(shipType)
                .get(subsystemKind)
                .sortedBy { it.itemId },
        )
    }
}
