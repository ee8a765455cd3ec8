package eve.data

import eve.data.types.ImplantType


/**
 * What every item type has, as read from the game data.
 *
 * [attributeValues] and [requiredSkills] are keyed by attribute id and skill type id; [effectReferences] are the ids
 * of the type's effects (see [EveData.effects]).
 */
class ItemTypeData(
    val itemId: Int,
    val name: String,
    val groupId: Int,
    val marketGroup: MarketGroup?,
    val metaGroupId: Int?,
    val metaLevel: Int?,
    val variationParentTypeId: Int,
    val volume: Double,
    val attributeValues: Map<Int, Double>,
    val effectReferences: List<Int>,
    val requiredSkills: Map<Int, Int>,
)


/**
 * The base class of all item types of the game.
 */
abstract class EveItemType(data: ItemTypeData) {

    /**
     * The type id.
     */
    val itemId: Int = data.itemId

    val name: String = data.name

    val groupId: Int = data.groupId

    val marketGroup: MarketGroup? = data.marketGroup

    val metaGroupId: Int? = data.metaGroupId

    val metaLevel: Int? = data.metaLevel

    /**
     * The id of the type this one is a variation of; the type's own id if it is the parent of its variations.
     */
    val variationParentTypeId: Int = data.variationParentTypeId

    /**
     * The volume, in m³.
     */
    val volume: Double = data.volume

    /**
     * The type's attribute values, by attribute id; the attributes not listed have their default values.
     */
    val attributeValues: Map<Int, Double> = data.attributeValues

    /**
     * The ids of the type's effects.
     */
    val effectReferences: List<Int> = data.effectReferences

    /**
     * The skill levels the type requires, by skill type id.
     */
    val requiredSkills: Map<Int, Int> = data.requiredSkills

    fun hasAttribute(attribute: Attribute) = attribute.id in attributeValues

    /**
     * The type's value of the attribute; its default value if the type doesn't have it.
     */
    fun attributeValue(attribute: Attribute): Double = attributeValues[attribute.id] ?: attribute.defaultValue

    fun attributeValueOrNull(attribute: Attribute): Double? = attributeValues[attribute.id]

    /**
     * The level of the skill the type requires; `null` if it doesn't require it.
     */
    fun requiredSkillLevel(skillTypeId: Int): Int? = requiredSkills[skillTypeId]

    fun isSkillRequired(skillTypeId: Int) = skillTypeId in requiredSkills

    override fun toString() = "$name ($itemId)"

}


/**
 * A node of the market tree.
 */
class MarketGroup(
    val id: Int,
    val name: String,
    val parentId: Int?,
) {
    override fun equals(other: Any?) = (other is MarketGroup) && (other.id == id)
    override fun hashCode() = id
    override fun toString() = name
}


/**
 * A meta group ("Tech I", "Faction" etc.)
 */
class MetaGroup(val id: Int, val name: String)


/**
 * The kinds of module slots.
 */
enum class ModuleSlotType(val slotName: String) {
    HIGH("High"),
    MEDIUM("Medium"),
    LOW("Low"),
    RIG("Rig"),
}


/**
 * A module slot of a ship.
 */
data class ModuleSlot(val type: ModuleSlotType, val index: Int)


/**
 * The types of damage, in the game's order.
 */
enum class DamageType(val displayName: String, val displayNameLowercase: String) {
    EM("EM", "EM"),
    THERMAL("Thermal", "thermal"),
    KINETIC("Kinetic", "kinetic"),
    EXPLOSIVE("Explosive", "explosive"),
}


/**
 * The types of sensors (of targeting and ECM).
 */
enum class SensorType(val displayName: String) {
    RADAR("Radar"),
    LADAR("Ladar"),
    MAGNETOMETRIC("Magnetometric"),
    GRAVIMETRIC("Gravimetric"),
}


/**
 * An amount of damage of each [DamageType].
 */
class DamagePattern(val damageByTypeOrdinal: List<Double>) {

    operator fun get(damageType: DamageType) = damageByTypeOrdinal[damageType.ordinal]

    val totalDamage: Double
        get() = damageByTypeOrdinal.sum()

    /**
     * The type with the most damage; `null` if there is no damage.
     */
    val primaryDamageType: DamageType?
        get() = if (totalDamage == 0.0) null else DamageType.entries.maxBy { this[it] }

    /**
     * The pattern with the same proportions, totalling 1; `null` if there is no damage.
     */
    fun normalized(): DamagePattern? {
        val total = totalDamage
        return if (total == 0.0) null else DamagePattern(damageByTypeOrdinal.map { it / total })
    }

}


/**
 * The pattern itself, or equal damage of all types if it is `null` or has no damage.
 */
fun DamagePattern?.uniformIfNullOrNone(): DamagePattern =
    if ((this == null) || (totalDamage == 0.0)) DamagePattern(DamageType.entries.map { 1.0 }) else this


/**
 * The amounts mined and wasted (residue), in m³ per hour.
 */
data class MiningInfo(val minedPerHour: Double, val residuePerHour: Double?) {

    operator fun times(count: Int) = MiningInfo(minedPerHour * count, residuePerHour?.times(count))

}


/**
 * A pirate implant set, such as "High-grade Crystal"; [implantTypes] are in slot order.
 */
class ImplantSet(
    val name: String,
    val grade: Grade,
    val implantTypes: List<ImplantType>,
) {

    val displayName: String
        get() = "${grade.displayName} $name"

    enum class Grade(val displayName: String) {
        LOW("Low-grade"),
        MID("Mid-grade"),
        HIGH("High-grade"),
    }

}


/**
 * A mutaplasmid, which mutates the types [resultingTypeIdByTargetTypeId] maps, multiplying their attributes by
 * factors in [attributeRanges].
 */
class Mutaplasmid(
    val id: Int,
    val name: String,
    val resultingTypeIdByTargetTypeId: Map<Int, Int>,
    val attributeRanges: Map<Int, ClosedFloatingPointRange<Double>>,
)
