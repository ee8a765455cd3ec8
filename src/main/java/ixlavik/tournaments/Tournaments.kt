package ixlavik.tournaments

import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType

/**
 * A tournament the program knows the rules of. [winner] is known once the tournament is over.
 */
class TournamentDescriptor(
    val id: String,
    val name: String,
    val shortName: String,
    val winner: String?,
    val suggestedFitTag: String?,
    val compositionsWindowTitle: String,
    val rules: TournamentRules?,
)

/**
 * What a tournament allows: no item of [illegalGroupIds] or [illegalMetaGroupIds], no implant of
 * [illegalImplantMetaGroupIds], modules of [flagshipOnlyModuleMetaGroupIds] only on the flagship,
 * and environment effects only when [environmentsAllowed]. A composition fields [compositionSize]
 * ships; those listed past them are replacements.
 */
class TournamentRules(
    val illegalGroupIds: Set<Int>,
    val illegalMetaGroupIds: Set<Int>,
    val illegalImplantMetaGroupIds: Set<Int>,
    val flagshipOnlyModuleMetaGroupIds: Set<Int>,
    val environmentsAllowed: Boolean,
    val compositionSize: Int? = null,
) {
    fun isItemLegal(type: EveItemType) =
        (type.groupId !in illegalGroupIds) && (type.metaGroupId !in illegalMetaGroupIds)
}

private const val FACTION_META_GROUP_ID = 4
private const val OFFICER_META_GROUP_ID = 5
private const val DEADSPACE_META_GROUP_ID = 6
private const val BOOSTER_GROUP_ID = 303
private const val ELECTRONIC_WARFARE_DRONE_GROUP_ID = 639

/**
 * The tournament in progress.
 */
val AllianceTournament21 = TournamentDescriptor(
    id = "at21",
    name = "Alliance Tournament XXI",
    shortName = "AT XXI",
    winner = null,
    suggestedFitTag = "at21",
    compositionsWindowTitle = "AT XXI Compositions",
    rules = TournamentRules(
        illegalGroupIds = setOf(BOOSTER_GROUP_ID, ELECTRONIC_WARFARE_DRONE_GROUP_ID),
        illegalMetaGroupIds = setOf(OFFICER_META_GROUP_ID),
        illegalImplantMetaGroupIds = setOf(FACTION_META_GROUP_ID),
        flagshipOnlyModuleMetaGroupIds = setOf(FACTION_META_GROUP_ID, DEADSPACE_META_GROUP_ID),
        environmentsAllowed = false,
        compositionSize = 10,
    ),
)

/**
 * The user's doctrines, kept like a tournament's compositions, with no rules.
 */
val Doctrines = TournamentDescriptor(
    id = "doctrines",
    name = "Doctrines",
    shortName = "Doctrines",
    winner = null,
    suggestedFitTag = null,
    compositionsWindowTitle = "Doctrines",
    rules = null,
)

/**
 * The tournaments one can make active, by id.
 */
val tournamentDescriptorById: Map<String, TournamentDescriptor> =
    listOf(AllianceTournament21).associateBy { it.id }

// With no rules (no active tournament), everything is legal.

@Suppress("UnusedReceiverParameter")
fun EveData.isModuleLegal(rules: TournamentRules?, moduleType: ModuleType, shipType: ShipType, isFlagship: Boolean) =
    (rules == null) || (rules.isItemLegal(moduleType) &&
        (isFlagship || (moduleType.metaGroupId !in rules.flagshipOnlyModuleMetaGroupIds)))

@Suppress("UnusedReceiverParameter")
fun EveData.isChargeLegal(rules: TournamentRules?, chargeType: ChargeType, moduleType: ModuleType) =
    (rules == null) || rules.isItemLegal(chargeType)

@Suppress("UnusedReceiverParameter")
fun EveData.isDroneLegal(rules: TournamentRules?, droneType: DroneType) =
    (rules == null) || rules.isItemLegal(droneType)

@Suppress("UnusedReceiverParameter")
fun EveData.isImplantLegal(rules: TournamentRules?, implantType: ImplantType) =
    (rules == null) || (rules.isItemLegal(implantType) && (implantType.metaGroupId !in rules.illegalImplantMetaGroupIds))

@Suppress("UnusedReceiverParameter")
fun EveData.isBoosterLegal(rules: TournamentRules?, boosterType: BoosterType) =
    (rules == null) || rules.isItemLegal(boosterType)

/**
 * Whether the item may be carried; implants by their own rule, any other item unless it's illegal
 * outright (a flagship-only module may be carried).
 */
fun TournamentRules?.isCargoItemLegal(itemType: EveItemType) = when {
    this == null -> true
    itemType is ImplantType -> isItemLegal(itemType) && (itemType.metaGroupId !in illegalImplantMetaGroupIds)
    else -> isItemLegal(itemType)
}

val TournamentRules?.hasEnvironments: Boolean
    get() = this?.environmentsAllowed ?: true

private val RemoteRepairerGroupIds = setOf(
    41,  // Remote Shield Booster
    325,  // Remote Armor Repairer
    585,  // Remote Hull Repairer
    1697,  // Ancillary Remote Armor Repairer
    1698,  // Ancillary Remote Shield Booster
    2018,  // Mutadaptive Remote Armor Repairer
)

@Suppress("UnusedReceiverParameter")
fun EveData.isRemoteRepairer(moduleType: ModuleType) = moduleType.groupId in RemoteRepairerGroupIds
