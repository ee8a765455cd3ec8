package eve.data.types

import eve.data.Attribute
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.EveItemType
import eve.data.ItemTypeData
import eve.data.ModuleSlotType
import eve.data.Mutaplasmid


/**
 * A ship.
 */
class ShipType(
    data: ItemTypeData,
    val fitting: Fitting,
    val usesSubsystems: Boolean,
    val hasTacticalModes: Boolean,
) : EveItemType(data) {

    /**
     * The ship's (base) slots and the size of the rigs it fits.
     */
    class Fitting(val slots: Slots, val rigSize: Int?) {

        class Slots(val high: Int, val med: Int, val low: Int)

    }

}


/**
 * A module or a drone; the kinds of items that can be projected on other fits.
 */
abstract class ModuleOrDroneType(data: ItemTypeData, val mutation: Mutation?) : EveItemType(data) {

    /**
     * The kinds of effects the item's ranges and tracking apply to.
     */
    enum class EffectType {
        Regular,
    }

}


/**
 * How a mutated module or drone type was made: by applying [mutaplasmid] to [baseType].
 */
class Mutation(val mutaplasmid: Mutaplasmid, val baseType: EveItemType)


/**
 * A module (including rigs).
 *
 * It can load charges of [chargeGroupIds], of [chargeSize] (if not `null`), whose volume fits in [chargeCapacity].
 */
class ModuleType(
    data: ItemTypeData,
    val slotType: ModuleSlotType,
    val rigSize: Int?,
    val powerNeed: Double?,
    val cpuNeed: Double?,
    val capacitorNeed: Double?,
    val calibrationNeed: Double?,
    val chargeGroupIds: Set<Int>,
    val chargeSize: Int?,
    val chargeCapacity: Double,
    mutation: Mutation? = null,
) : ModuleOrDroneType(data, mutation) {

    val canLoadCharges: Boolean
        get() = chargeGroupIds.isNotEmpty()

    fun canLoadCharge(charge: ChargeType) =
        (charge.groupId in chargeGroupIds) &&
                ((chargeSize == null) || (charge.chargeSize == chargeSize)) &&
                (charge.volume <= chargeCapacity)

    fun isRig() = slotType == ModuleSlotType.RIG

}


/**
 * A charge (ammo, crystals, scripts, cap booster charges etc.)
 */
class ChargeType(
    data: ItemTypeData,
    val damagePattern: DamagePattern?,
    val chargeSize: Int?,
) : EveItemType(data) {

    val primaryDamageType: DamageType?
        get() = damagePattern?.primaryDamageType

    val totalDamage: Double
        get() = damagePattern?.totalDamage ?: 0.0

}


/**
 * A drone.
 */
class DroneType(
    data: ItemTypeData,
    val damagePattern: DamagePattern?,
    val bandwidthUsed: Double,
    mutation: Mutation? = null,
) : ModuleOrDroneType(data, mutation)


/**
 * An implant; [slot] is the game's slot number, 1-10.
 */
class ImplantType(
    data: ItemTypeData,
    val slot: Int,
    val skillLearningBonus: Int?,
) : EveItemType(data) {

    /**
     * The 0-based index of the slot.
     */
    val slotIndex: Int
        get() = slot - 1

}


/**
 * A booster; [slot] is the game's slot number, 1-4.
 */
class BoosterType(
    data: ItemTypeData,
    val slot: Int,
    val sideEffects: List<SideEffect>,
) : EveItemType(data) {

    /**
     * A side effect of a booster, which happens by chance; it is the effect [effectId] and it penalizes
     * [penalizedAttribute].
     */
    class SideEffect(val effectId: Int, val penalizedAttribute: Attribute)

}


/**
 * A subsystem of a strategic cruiser; [shipId] is the type id of the ship it fits to.
 */
class SubsystemType(
    data: ItemTypeData,
    val kind: Kind,
    val shipId: Int,
) : EveItemType(data) {

    enum class Kind(val displayName: String) {
        CORE("Core"),
        DEFENSIVE("Defensive"),
        OFFENSIVE("Offensive"),
        PROPULSION("Propulsion"),
    }

}


/**
 * A tactical mode of a tactical destroyer; [shipId] is the type id of its ship.
 */
class TacticalModeType(
    data: ItemTypeData,
    val kind: Kind,
    val shipId: Int,
) : EveItemType(data) {

    enum class Kind(val displayName: String) {
        DEFENSE("Defense"),
        PROPULSION("Propulsion"),
        SHARPSHOOTER("Sharpshooter"),
    }

}


/**
 * An environment (wormhole effects, storms, abyssal weather).
 */
class EnvironmentType(data: ItemTypeData) : EveItemType(data)


/**
 * A skill.
 */
class SkillType(data: ItemTypeData) : EveItemType(data)


/**
 * A material (minerals etc.)
 */
class MaterialType(data: ItemTypeData) : EveItemType(data)


/**
 * Any other item type (deployables, filaments etc.)
 */
class MiscItemType(data: ItemTypeData) : EveItemType(data)
