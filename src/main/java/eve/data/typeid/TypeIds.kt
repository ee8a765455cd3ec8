/*
 * Classifies item types by comparing their group id, type id or meta group id with the constants
 * below, and sometimes by required skills or substrings of their names. The checks come in two
 * shapes: extensions of EveData that take the type, and extensions of the type that need an
 * EveData in context. Only ecmSensorType reads that context (to look up attributes); the others
 * ignore it. Some groups are split further by name, e.g. weapon disruptors into tracking and
 * guidance, and warp scramblers into scramblers and disruptors.
 */
@file:Suppress("unused")

package eve.data.typeid

import eve.data.EveData
import eve.data.EveItemType
import eve.data.SensorType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ModuleType
import eve.data.types.ShipType


// Predicates telling the kind of item types, by their group, type ids and names.


private object GroupIds {
    const val ENERGY_WEAPON = 53
    const val PROJECTILE_WEAPON = 55
    const val HYBRID_WEAPON = 74
    const val ENTROPIC_DISINTEGRATOR = 1986
    const val VORTON_PROJECTOR = 4060
    const val BREACHER_POD_LAUNCHER = 4807
    const val BOMB_LAUNCHER = 862
    /**
     * Several launcher groups count as missile launchers; isMissileLauncher tests membership in
     * this set.
     */
    val MISSILE_LAUNCHERS = setOf(506, 507, 508, 509, 510, 511, 524, 771, 1245, 1673, 1674)
    const val SHIELD_BOOSTER = 40
    const val ANCILLARY_SHIELD_BOOSTER = 1156
    const val ANCILLARY_REMOTE_SHIELD_BOOSTER = 1698
    const val ARMOR_REPAIRER = 62
    const val ANCILLARY_ARMOR_REPAIRER = 1199
    val REMOTE_ARMOR_REPAIRERS = setOf(325, 1697, 2018)
    const val STRUCTURE_REPAIRER = 63
    const val CAPACITOR_BOOSTER = 76
    const val COMMAND_BURST = 1770
    const val ENERGY_NEUTRALIZER = 71
    const val ENERGY_NOSFERATU = 68
    const val ECM = 201
    const val BURST_JAMMER = 80
    const val SENSOR_DAMPENER = 208
    const val WEAPON_DISRUPTOR = 291
    const val TARGET_PAINTER = 379
    const val STASIS_WEBIFIER = 65
    const val STASIS_GRAPPLER = 1672
    const val WARP_SCRAMBLER = 52
    const val WARP_DISRUPTION_FIELD_GENERATOR = 899
    const val REMOTE_SENSOR_BOOSTER = 290
    const val REMOTE_TRACKING_COMPUTER = 646
    const val PROPULSION_MODULE = 46
    const val MINING_LASER = 54
    const val FREQUENCY_MINING_LASER = 483
    /**
     * Reuses MINING_LASER and FREQUENCY_MINING_LASER, so every type for which isMiningLaser or
     * isFrequencyMiningLaser holds also passes isMiningModule.
     */
    val MINING_MODULES = setOf(MINING_LASER, 464, FREQUENCY_MINING_LASER, 737)
    const val SALVAGER = 1122
    const val DATA_MINER = 538
    const val SMARTBOMB = 72
    const val CAPACITOR_BOOSTER_CHARGE = 87
    const val NANITE_REPAIR_PASTE = 916
    const val COMBAT_DRONE = 100
    const val MINING_DRONE = 101
    const val LOGISTIC_DRONE = 640
    const val STASIS_WEBIFYING_DRONE = 641
    const val ENERGY_NEUTRALIZER_DRONE = 544
    const val ELECTRONIC_WARFARE_DRONE = 639
}

private object TypeIds {
    const val TENGU = 29984
    const val LEGION = 29986
    const val PROTEUS = 29988
    const val LOKI = 29990
    const val ARMORED_COMMAND_SKILL = 20494
    const val SHIELD_COMMAND_SKILL = 3350
    const val SKIRMISH_COMMAND_SKILL = 3349
    const val INFORMATION_COMMAND_SKILL = 20495
}

private const val FACTION_META_GROUP_ID = 4
private const val DEADSPACE_META_GROUP_ID = 6

/**
 * Matched with startsWith against the start of the full name, so each list only needs the leading
 * words of the names.
 */
private val EMPIRE_NAVY_PREFIXES =
    listOf("Caldari Navy", "Imperial Navy", "Federation Navy", "Republic Fleet", "Khanid Navy", "Ammatar Navy")
private val ELITE_PIRATE_PREFIXES =
    listOf("Dread Guristas", "True Sansha", "Dark Blood", "Domination", "Shadow", "Guardian")
/**
 * "Guristas" doesn't match "Dread Guristas ..." because the name must start with the prefix, which
 * keeps these separate from the elite prefixes.
 */
private val LOW_TIER_PIRATE_PREFIXES =
    listOf("Guristas", "Sansha", "Blood", "Arch Angel", "Angel", "Serpentis")

/**
 * Both conditions must hold: a type whose name starts with a prefix but whose meta group isn't the
 * faction one is not counted.
 */
private fun EveItemType.isFactionWithPrefix(prefixes: List<String>) =
    (metaGroupId == FACTION_META_GROUP_ID) && prefixes.any { name.startsWith(it) }


// Meta groups

fun EveData.isTech1Item(type: EveItemType) = type.metaGroupId == metaGroups.tech1.id

/**
 * A type with a null metaGroupId matches none of the meta group checks.
 */
fun EveData.isTech2Item(type: EveItemType) = type.metaGroupId == metaGroups.tech2.id

fun EveData.isDeadspaceItem(type: EveItemType) = type.metaGroupId == DEADSPACE_META_GROUP_ID

/**
 * The EveData context is unused here; it is required only so the call looks like the other
 * predicates.
 */
context(_: EveData)
fun EveItemType.isEmpireNavyFactionItem() = isFactionWithPrefix(EMPIRE_NAVY_PREFIXES)

context(_: EveData)
fun EveItemType.isElitePirateFactionItem() = isFactionWithPrefix(ELITE_PIRATE_PREFIXES)

context(_: EveData)
fun EveItemType.isLowTierPirateFactionItem() = isFactionWithPrefix(LOW_TIER_PIRATE_PREFIXES)


// Ships

context(_: EveData)
/**
 * Matches the exact type id, not other types with the same group.
 */
fun ShipType.isTengu() = itemId == TypeIds.TENGU

context(_: EveData)
fun ShipType.isLegion() = itemId == TypeIds.LEGION

context(_: EveData)
fun ShipType.isProteus() = itemId == TypeIds.PROTEUS

context(_: EveData)
fun ShipType.isLoki() = itemId == TypeIds.LOKI


// Weapons

context(_: EveData)
fun ModuleType.isEnergyWeapon() = groupId == GroupIds.ENERGY_WEAPON

context(_: EveData)
fun ModuleType.isProjectileWeapon() = groupId == GroupIds.PROJECTILE_WEAPON

context(_: EveData)
fun ModuleType.isHybridWeapon() = groupId == GroupIds.HYBRID_WEAPON

context(_: EveData)
fun ModuleType.isEntropicDisintegrator() = groupId == GroupIds.ENTROPIC_DISINTEGRATOR

context(_: EveData)
fun ModuleType.isVortonProjector() = groupId == GroupIds.VORTON_PROJECTOR

context(_: EveData)
fun ModuleType.isBreacherPodLauncher() = groupId == GroupIds.BREACHER_POD_LAUNCHER

context(_: EveData)
fun ModuleType.isBombLauncher() = groupId == GroupIds.BOMB_LAUNCHER

fun EveData.isMissileLauncher(type: ModuleType) = type.groupId in GroupIds.MISSILE_LAUNCHERS

/**
 * Entropic disintegrators count as turrets, but vorton projectors don't; isTurretOrVortonProjector
 * adds them.
 */
fun EveData.isTurret(type: ModuleType) = type.groupId.let {
    (it == GroupIds.ENERGY_WEAPON) || (it == GroupIds.PROJECTILE_WEAPON) || (it == GroupIds.HYBRID_WEAPON) ||
            (it == GroupIds.ENTROPIC_DISINTEGRATOR)
}

fun EveData.isTurretOrVortonProjector(type: ModuleType) = isTurret(type) || (type.groupId == GroupIds.VORTON_PROJECTOR)

fun EveData.isSmartbomb(type: ModuleType) = type.groupId == GroupIds.SMARTBOMB


// Repairers and capacitor

context(_: EveData)
fun ModuleType.isAncillaryShieldBooster() = groupId == GroupIds.ANCILLARY_SHIELD_BOOSTER

context(_: EveData)
fun ModuleType.isAncillaryRemoteShieldBooster() = groupId == GroupIds.ANCILLARY_REMOTE_SHIELD_BOOSTER

/**
 * Matches both the plain and the ancillary shield booster groups, so it is true whenever
 * isAncillaryShieldBooster is.
 */
fun EveData.isShieldBoosterInclAncillary(type: ModuleType) =
    (type.groupId == GroupIds.SHIELD_BOOSTER) || (type.groupId == GroupIds.ANCILLARY_SHIELD_BOOSTER)

fun EveData.isArmorRepairerInclAncillary(type: ModuleType) =
    (type.groupId == GroupIds.ARMOR_REPAIRER) || (type.groupId == GroupIds.ANCILLARY_ARMOR_REPAIRER)

fun EveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(type: ModuleType) =
    type.groupId in GroupIds.REMOTE_ARMOR_REPAIRERS

fun EveData.isStructureRepairer(type: ModuleType) = type.groupId == GroupIds.STRUCTURE_REPAIRER

context(_: EveData)
fun ModuleType.isCapacitorBooster() = groupId == GroupIds.CAPACITOR_BOOSTER


// Command bursts

fun EveData.isCommandBurst(type: ModuleType) = type.groupId == GroupIds.COMMAND_BURST

/**
 * Requires both the command burst group and the skill to be among the required skills; the
 * required level plays no part.
 */
private fun ModuleType.isCommandBurstOfSkill(skillTypeId: Int) =
    (groupId == GroupIds.COMMAND_BURST) && isSkillRequired(skillTypeId)

context(_: EveData)
fun ModuleType.isArmorCommandBurst() = isCommandBurstOfSkill(TypeIds.ARMORED_COMMAND_SKILL)

context(_: EveData)
fun ModuleType.isShieldCommandBurst() = isCommandBurstOfSkill(TypeIds.SHIELD_COMMAND_SKILL)

context(_: EveData)
fun ModuleType.isSkirmishCommandBurst() = isCommandBurstOfSkill(TypeIds.SKIRMISH_COMMAND_SKILL)

context(_: EveData)
fun ModuleType.isInformationCommandBurst() = isCommandBurstOfSkill(TypeIds.INFORMATION_COMMAND_SKILL)


// Electronic warfare and tackle

context(_: EveData)
fun ModuleType.isEnergyNeutralizer() = groupId == GroupIds.ENERGY_NEUTRALIZER

fun EveData.isEnergyNosferatu(type: ModuleType) = type.groupId == GroupIds.ENERGY_NOSFERATU

context(_: EveData)
fun ModuleType.isEcm() = groupId == GroupIds.ECM

/**
 * The sensor type the ECM module jams best; `null` if it jams all types equally (multispectral).
 */
context(eveData: EveData)
/**
 * Maps each sensor type to the module's value of the ECM strength attribute at the same ordinal,
 * with the attribute's default if the module lacks it, and returns the sensor type holding the
 * maximum only if no other shares it. For example, strengths 0, 0, 3, 0 give MAGNETOMETRIC, while
 * 2, 2, 2, 2 give null because singleOrNull finds four matches.
 */
fun ModuleType.ecmSensorType(): SensorType? {
    val strengths = SensorType.entries.associateWith { attributeValue(eveData.attributes[ECM_STRENGTH_ATTRIBUTES[it.ordinal]]) }
    val max = strengths.values.max()
    return strengths.keys.singleOrNull { strengths[it] == max }
}

/**
 * The order must match the ordinals of SensorType (radar, ladar, magnetometric, gravimetric), as
 * ecmSensorType indexes this list by ordinal.
 */
private val ECM_STRENGTH_ATTRIBUTES = listOf(
    "scanRadarStrengthBonus", "scanLadarStrengthBonus", "scanMagnetometricStrengthBonus", "scanGravimetricStrengthBonus"
)

fun EveData.isBurstJammer(type: ModuleType) = type.groupId == GroupIds.BURST_JAMMER

fun EveData.isRemoteSensorDampener(type: ModuleType) = type.groupId == GroupIds.SENSOR_DAMPENER

fun EveData.isWeaponDisruptor(type: ModuleType) = type.groupId == GroupIds.WEAPON_DISRUPTOR

context(_: EveData)
/**
 * The weapon disruptor group holds both kinds; the name tells them apart, and a type naming
 * neither passes only isWeaponDisruptor.
 */
fun ModuleType.isTrackingDisruptor() = (groupId == GroupIds.WEAPON_DISRUPTOR) && name.contains("Tracking Disruptor")

context(_: EveData)
fun ModuleType.isGuidanceDisruptor() = (groupId == GroupIds.WEAPON_DISRUPTOR) && name.contains("Guidance Disruptor")

fun EveData.isTargetPainter(type: ModuleType) = type.groupId == GroupIds.TARGET_PAINTER

context(_: EveData)
fun ModuleType.isStasisWebifier() = groupId == GroupIds.STASIS_WEBIFIER

context(_: EveData)
fun ModuleType.isStasisGrappler() = groupId == GroupIds.STASIS_GRAPPLER

/**
 * Covers the whole group; isWarpScrambler and isWarpDisruptor split it by whether the name
 * contains "Scrambler", so each type of the group passes exactly one of them.
 */
fun EveData.isWarpScramblerOrDisruptor(type: ModuleType) = type.groupId == GroupIds.WARP_SCRAMBLER

context(_: EveData)
fun ModuleType.isWarpScrambler() = (groupId == GroupIds.WARP_SCRAMBLER) && name.contains("Scrambler")

context(_: EveData)
fun ModuleType.isWarpDisruptor() = (groupId == GroupIds.WARP_SCRAMBLER) && !name.contains("Scrambler")

context(_: EveData)
fun ModuleType.isWarpDisruptionFieldGenerator() = groupId == GroupIds.WARP_DISRUPTION_FIELD_GENERATOR

context(_: EveData)
fun ModuleType.isRemoteSensorBooster() = groupId == GroupIds.REMOTE_SENSOR_BOOSTER

context(_: EveData)
fun ModuleType.isRemoteTrackingComputer() = groupId == GroupIds.REMOTE_TRACKING_COMPUTER


// Propulsion, mining and other modules

fun EveData.isPropulsionModule(type: ModuleType) = type.groupId == GroupIds.PROPULSION_MODULE

/**
 * Propulsion modules that require the skill EveData.itemTypeIds gives as
 * highSpeedManeuveringSkill; those that don't are not counted.
 */
fun EveData.isMicrowarpdrive(type: ModuleType) =
    isPropulsionModule(type) && type.isSkillRequired(itemTypeIds.highSpeedManeuveringSkill)

fun EveData.isMiningLaser(type: ModuleType) = type.groupId == GroupIds.MINING_LASER

fun EveData.isFrequencyMiningLaser(type: ModuleType) = type.groupId == GroupIds.FREQUENCY_MINING_LASER

fun EveData.isMiningModule(type: ModuleType) = type.groupId in GroupIds.MINING_MODULES

fun EveData.isSalvager(type: ModuleType) = type.groupId == GroupIds.SALVAGER

fun EveData.isDataMiner(type: ModuleType) = type.groupId == GroupIds.DATA_MINER


// Charges

context(_: EveData)
/**
 * A property rather than a function, still needing an EveData in context.
 */
val ChargeType.isCapBooster: Boolean
    get() = groupId == GroupIds.CAPACITOR_BOOSTER_CHARGE

context(_: EveData)
fun ChargeType.isNaniteRepairPaste() = groupId == GroupIds.NANITE_REPAIR_PASTE

context(_: EveData)
/**
 * The spaces around the word keep it from matching inside a longer word; the auto-targeting check
 * matches the hyphenated word without them.
 */
fun ChargeType.isJavelinMissile() = name.contains(" Javelin ")

context(_: EveData)
fun ChargeType.isPrecisionMissile() = name.contains(" Precision ")

context(_: EveData)
fun ChargeType.isRageMissile() = name.contains(" Rage ")

context(_: EveData)
fun ChargeType.isFuryMissile() = name.contains(" Fury ")

context(_: EveData)
fun ChargeType.isAutoTargetingMissile() = name.contains("Auto-Targeting")


// Drones

/**
 * Whether the drone is a combat drone; hybrid-use drones (which deal damage, but aren't combat drones) are
 * included only if [includeHybridUse].
 */
context(_: EveData)
/**
 * With includeHybridUse, any drone that has a damage pattern passes, whatever its group.
 */
fun DroneType.isCombatDrone(includeHybridUse: Boolean) =
    (groupId == GroupIds.COMBAT_DRONE) || (includeHybridUse && isHybridUseDrone())

context(_: EveData)
/**
 * A drone of the combat group never counts as hybrid-use, even with a damage pattern, so the two
 * checks don't overlap.
 */
fun DroneType.isHybridUseDrone() = (damagePattern != null) && (groupId != GroupIds.COMBAT_DRONE)

context(_: EveData)
fun DroneType.isMiningDrone() = groupId == GroupIds.MINING_DRONE

/**
 * Looks for the code between a space and a hyphen in the name, e.g. " TP-", within the electronic
 * warfare drone group.
 */
private fun DroneType.isEwarDroneOfKind(code: String) =
    (groupId == GroupIds.ELECTRONIC_WARFARE_DRONE) && name.contains(" $code-")

context(_: EveData)
fun DroneType.isTargetPaintingDrone() = isEwarDroneOfKind("TP")

context(_: EveData)
fun DroneType.isSensorDampeningDrone() = isEwarDroneOfKind("SD")

context(_: EveData)
fun DroneType.isTrackingDisruptingDrone() = isEwarDroneOfKind("TD")

context(_: EveData)
fun DroneType.isEcmDrone() = isEwarDroneOfKind("EC")

context(_: EveData)
fun DroneType.isStasisWebifyingDrone() = groupId == GroupIds.STASIS_WEBIFYING_DRONE

context(_: EveData)
fun DroneType.isEnergyNeutralizerDrone() = groupId == GroupIds.ENERGY_NEUTRALIZER_DRONE

context(_: EveData)
/**
 * Logistic drones are split by name; a logistic drone naming none of shield, armor or hull
 * maintenance passes none of these three.
 */
fun DroneType.isShieldMaintenanceBot() = (groupId == GroupIds.LOGISTIC_DRONE) && name.contains("Shield Maintenance")

context(_: EveData)
fun DroneType.isArmorMaintenanceBot() = (groupId == GroupIds.LOGISTIC_DRONE) && name.contains("Armor Maintenance")

context(_: EveData)
fun DroneType.isHullMaintenanceBot() = (groupId == GroupIds.LOGISTIC_DRONE) && name.contains("Hull Maintenance")


// Environments

context(_: EveData)
/**
 * Environments are told apart only by substrings of their names, with no group check.
 */
fun EnvironmentType.isWormhole() = name.contains(" Class ")

context(_: EveData)
fun EnvironmentType.isMetaliminalStorm() = name.contains("Metaliminal")

context(_: EveData)
fun EnvironmentType.isAbyssalStorm() = name.contains("Weather")
