package eve.data

import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleOrDroneType
import eve.data.types.ModuleType
import eve.data.types.Mutation
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum


/**
 * The game's data: its item types, attributes, effects, market and meta groups.
 *
 * [characterType] is the type of the character (pilot), whose attributes skills and implants modify; it is not among
 * [itemTypes].
 */
class EveData(
    val attributes: Attributes,
    val effects: Effects,
    val marketGroups: MarketGroups,
    val metaGroups: MetaGroups,
    val characterType: EveItemType,
    itemTypes: Collection<EveItemType>,
    mutaplasmids: Collection<Mutaplasmid>,
) {

    val itemTypes = ItemTypes(itemTypes)

    val shipTypes = ItemTypes(itemTypes.filterIsInstance<ShipType>())

    val moduleTypes = ItemTypes(itemTypes.filterIsInstance<ModuleType>())

    val chargeTypes = ItemTypes(itemTypes.filterIsInstance<ChargeType>())

    val droneTypes = ItemTypes(itemTypes.filterIsInstance<DroneType>())

    val implantTypes = ImplantTypes(itemTypes.filterIsInstance<ImplantType>())

    val boosterTypes = ItemTypes(itemTypes.filterIsInstance<BoosterType>())

    val subsystemTypes = ItemTypes(itemTypes.filterIsInstance<SubsystemType>())

    val tacticalModeTypes = ItemTypes(itemTypes.filterIsInstance<TacticalModeType>())

    val environmentTypes = ItemTypes(itemTypes.filterIsInstance<EnvironmentType>())

    val skillTypes = ItemTypes(itemTypes.filterIsInstance<SkillType>())

    /**
     * The types of the items that can be put in a cargohold: all but tactical modes and environments.
     */
    val cargoItemTypes = ItemTypes(itemTypes.filter { (it !is TacticalModeType) && (it !is EnvironmentType) })

    fun shipType(id: Int) = shipTypes[id]
    fun shipTypeOrNull(id: Int) = shipTypes.getOrNull(id)
    fun shipType(name: String) = shipTypes[name]
    fun shipTypeOrNull(name: String) = shipTypes.getOrNull(name)

    fun moduleType(id: Int) = moduleTypes[id]
    fun moduleTypeOrNull(id: Int) = moduleTypes.getOrNull(id)
    fun moduleType(name: String) = moduleTypes[name]
    fun moduleTypeOrNull(name: String) = moduleTypes.getOrNull(name)

    fun chargeType(id: Int) = chargeTypes[id]
    fun chargeTypeOrNull(id: Int) = chargeTypes.getOrNull(id)
    fun chargeType(name: String) = chargeTypes[name]
    fun chargeTypeOrNull(name: String) = chargeTypes.getOrNull(name)

    fun droneType(id: Int) = droneTypes[id]
    fun droneTypeOrNull(id: Int) = droneTypes.getOrNull(id)
    fun droneType(name: String) = droneTypes[name]
    fun droneTypeOrNull(name: String) = droneTypes.getOrNull(name)

    fun implantType(id: Int) = implantTypes[id]
    fun implantTypeOrNull(id: Int) = implantTypes.getOrNull(id)
    fun implantType(name: String) = implantTypes[name]
    fun implantTypeOrNull(name: String) = implantTypes.getOrNull(name)

    fun boosterType(id: Int) = boosterTypes[id]
    fun boosterTypeOrNull(id: Int) = boosterTypes.getOrNull(id)
    fun boosterType(name: String) = boosterTypes[name]
    fun boosterTypeOrNull(name: String) = boosterTypes.getOrNull(name)

    fun subsystemType(id: Int) = subsystemTypes[id]
    fun subsystemTypeOrNull(id: Int) = subsystemTypes.getOrNull(id)
    fun subsystemType(name: String) = subsystemTypes[name]
    fun subsystemTypeOrNull(name: String) = subsystemTypes.getOrNull(name)

    fun tacticalModeType(id: Int) = tacticalModeTypes[id]
    fun tacticalModeTypeOrNull(id: Int) = tacticalModeTypes.getOrNull(id)
    fun tacticalModeType(name: String) = tacticalModeTypes[name]
    fun tacticalModeTypeOrNull(name: String) = tacticalModeTypes.getOrNull(name)

    fun environmentType(id: Int) = environmentTypes[id]
    fun environmentTypeOrNull(id: Int) = environmentTypes.getOrNull(id)
    fun environmentType(name: String) = environmentTypes[name]
    fun environmentTypeOrNull(name: String) = environmentTypes.getOrNull(name)

    fun cargoItemType(id: Int) = cargoItemTypes[id]
    fun cargoItemTypeOrNull(id: Int) = cargoItemTypes.getOrNull(id)
    fun cargoItemType(name: String) = cargoItemTypes[name]
    fun cargoItemTypeOrNull(name: String) = cargoItemTypes.getOrNull(name)

    /**
     * The type ids the program refers to.
     */
    val itemTypeIds = ItemTypeIds

    /**
     * The item types of each market group (that has item types).
     */
    val itemTypesByMarketGroup: Map<MarketGroup, List<EveItemType>> =
        itemTypes.filter { it.marketGroup != null }.groupBy { it.marketGroup!! }

    fun droneTypesByMarketGroup(marketGroup: MarketGroup): List<DroneType> =
        itemTypesByMarketGroup[marketGroup].orEmpty().filterIsInstance<DroneType>()

    private val itemTypesByVariationParentTypeId = itemTypes.groupBy { it.variationParentTypeId }

    private inline fun <reified T : EveItemType> variationsOf(variationParentTypeId: Int): List<T> =
        itemTypesByVariationParentTypeId[variationParentTypeId].orEmpty().filterIsInstance<T>()

    /**
     * The module types with the given variation parent (including the parent itself).
     */
    fun moduleTypesByVariationParentTypeId(variationParentTypeId: Int) = variationsOf<ModuleType>(variationParentTypeId)

    fun droneTypesByVariationParentTypeId(variationParentTypeId: Int) = variationsOf<DroneType>(variationParentTypeId)

    fun boosterTypesByVariationParentTypeId(variationParentTypeId: Int) = variationsOf<BoosterType>(variationParentTypeId)

    fun environmentTypesByVariationParentTypeId(variationParentTypeId: Int) =
        variationsOf<EnvironmentType>(variationParentTypeId)

    /**
     * The tactical modes of each ship that has them, by kind.
     */
    val tacticalModeTypesByShipType: Map<ShipType, ValueByEnum<TacticalModeType.Kind, TacticalModeType>> =
        tacticalModeTypes.groupBy { shipType(it.shipId) }.mapValues { (_, modes) ->
            valueByEnum { kind -> modes.single { it.kind == kind } }
        }

    fun tacticalModeTypes(shipType: ShipType) = tacticalModeTypesByShipType.getValue(shipType)

    /**
     * The subsystems of each ship that uses them, by kind.
     */
    val subsystemTypeByShipType: Map<ShipType, ValueByEnum<SubsystemType.Kind, List<SubsystemType>>> =
        subsystemTypes.groupBy { shipType(it.shipId) }.mapValues { (_, subsystems) ->
            valueByEnum { kind -> subsystems.filter { it.kind == kind } }
        }

    fun subsystemTypes(shipType: ShipType) = subsystemTypeByShipType.getValue(shipType)

    /**
     * The charges the module can load.
     */
    fun chargesForModule(moduleType: ModuleType): Collection<ChargeType> =
        if (moduleType.canLoadCharges) chargeTypes.filter(moduleType::canLoadCharge) else emptyList()

    /**
     * Whether any effect of the type is offensive (hostile to its target).
     */
    fun isOffensive(type: ModuleOrDroneType) = type.effectReferences.any { effects[it].isOffensive }

    /**
     * Whether any effect of the type is assistive (helps its target).
     */
    fun isAssistive(type: ModuleOrDroneType) = type.effectReferences.any { effects[it].isAssistive }

    /**
     * Orders command burst charges by the buff they give, and then by type id.
     */
    fun getCommandBurstChargeComparator(): Comparator<ChargeType> {
        val buffId = attributes["warfareBuff1ID"]
        return compareBy<ChargeType> { it.attributeValueOrNull(buffId) }.thenBy { it.itemId }
    }

    private val mutaplasmidById = mutaplasmids.associateBy { it.id }

    fun mutaplasmid(id: Int): Mutaplasmid? = mutaplasmidById[id]

    /**
     * The mutaplasmids that can mutate [type].
     */
    fun mutaplasmidsOf(type: ModuleOrDroneType) = mutaplasmidById.values.filter { type.itemId in it.resultingTypeIdByTargetTypeId }

    /**
     * The type made by applying [mutaplasmid] to [baseType]: the base type with [attributeValues] (by attribute id) in
     * place of the values of the attributes the mutaplasmid mutates; `null` if the mutaplasmid can't mutate the type.
     */
    fun <T : ModuleOrDroneType> mutatedType(baseType: T, mutaplasmid: Mutaplasmid, attributeValues: Map<Int, Double>): T? {
        val typeId = mutaplasmid.resultingTypeIdByTargetTypeId[baseType.itemId] ?: return null
        val data = with(baseType) {
            ItemTypeData(
                typeId, itemTypes[typeId].name, groupId, marketGroup, metaGroupId, metaLevel, variationParentTypeId, volume,
                this.attributeValues + attributeValues.filterKeys { it in mutaplasmid.attributeRanges }, effectReferences, requiredSkills,
            )
        }
        val mutation = Mutation(mutaplasmid, baseType)
        @Suppress("UNCHECKED_CAST")
        return when (baseType) {
            is ModuleType -> with(baseType) {
                ModuleType(data, slotType, rigSize, powerNeed, cpuNeed, capacitorNeed, calibrationNeed, chargeGroupIds, chargeSize, chargeCapacity, mutation)
            }
            else -> (baseType as DroneType).let { DroneType(data, it.damagePattern, it.bandwidthUsed, mutation) }
        } as T
    }

}


/**
 * Item types, which can be looked up by id and by name.
 */
open class ItemTypes<T : EveItemType>(types: Collection<T>) : Collection<T> by types {

    private val byId = types.associateBy { it.itemId }

    private val byName = types.associateBy { it.name }

    operator fun get(id: Int): T = byId[id] ?: throw NoSuchElementException("No item type with id $id")

    fun getOrNull(id: Int): T? = byId[id]

    operator fun get(name: String): T = byName[name] ?: throw NoSuchElementException("No item type named '$name'")

    fun getOrNull(name: String): T? = byName[name]

}


/**
 * The implant types, with the pirate implant sets they make.
 */
class ImplantTypes(types: Collection<ImplantType>) : ItemTypes<ImplantType>(types) {

    /**
     * The pirate implant sets; each is the implants named "<grade> <set name> <Alpha..Omega>".
     */
    val implantSets: List<ImplantSet> = types
        .mapNotNull { type -> PIRATE_IMPLANT_NAME.matchEntire(type.name)?.let { it.groupValues[1] to it.groupValues[2] to type } }
        .groupBy(keySelector = { it.first }, valueTransform = { it.second })
        .map { (gradeAndName, implants) ->
            val grade = ImplantSet.Grade.entries.first { it.displayName == gradeAndName.first }
            ImplantSet(name = gradeAndName.second, grade = grade, implantTypes = implants.sortedBy { it.slot })
        }

    fun byVariationParentTypeId(variationParentTypeId: Int) = filter { it.variationParentTypeId == variationParentTypeId }

    companion object {

        /**
         * The names of pirate set implants, e.g. "High-grade Crystal Alpha"; the groups are the grade and set name.
         */
        internal val PIRATE_IMPLANT_NAME = Regex("(Low-grade|Mid-grade|High-grade) (.+) (Alpha|Beta|Gamma|Delta|Epsilon|Omega)")

    }

}


/**
 * The market groups, with the ones the program names.
 */
class MarketGroups(groups: Collection<MarketGroup>) : Collection<MarketGroup> by groups {

    private val byId = groups.associateBy { it.id }

    private val children = groups.groupBy { it.parentId }

    private fun named(name: String) = first { it.name == name }

    operator fun get(id: Int) = byId.getValue(id)

    val ammoAndCharges = named("Ammunition & Charges")
    val attributeEnhancers = named("Attribute Enhancers")
    val boosters = named("Boosters")
    val deployableStructures = named("Deployable Structures")
    val drones = named("Drones")
    val filaments = named("Filaments")
    val implants = named("Implants")
    val rigs = named("Rigs")
    val shipEquipment = named("Ship Equipment")
    val ships = named("Ships")
    val skills = named("Skills")
    val subsystems = named("Subsystems")

    fun childrenOf(group: MarketGroup): List<MarketGroup> = children[group.id].orEmpty()

    /**
     * Whether [ancestor] is [descendant] or one of its ancestors.
     */
    fun isAncestorOf(ancestor: MarketGroup, descendant: MarketGroup): Boolean =
        generateSequence(descendant) { group -> group.parentId?.let { byId[it] } }.any { it == ancestor }

}


/**
 * The meta groups, by id.
 */
class MetaGroups(groups: Collection<MetaGroup>) {

    private val byId = groups.associateBy { it.id }

    operator fun get(id: Int) = byId.getValue(id)

    val tech1 = get(1)

    val tech2 = get(2)

}


/**
 * The attributes, with the ones the program names.
 */
class Attributes(attributes: Collection<Attribute>) : Collection<Attribute> by attributes {

    private val byId = attributes.associateBy { it.id }

    private val byName = attributes.associateBy { it.name }

    operator fun get(id: Int) = byId.getValue(id)

    operator fun get(name: String) = byName.getValue(name)

    val aoeCloudSizeBonus = get("aoeCloudSizeBonus")
    val armorDamageAmountBonus = get("armorDamageAmountBonus")
    val capacitorCapacityBonus = get("capacitorCapacityBonus")
    val damageMultiplierBonus = get("damageMultiplierBonus")
    val directionalScannerRange = get("maxDirectionalScanRange")
    val falloff = get("falloff")
    val falloffBonus = get("falloffBonus")
    val maxRange = get("maxRange")
    val maxVelocity = get("maxVelocity")
    val overloadRangeBonus = get("overloadRangeBonus")
    val overloadSpeedFactorBonus = get("overloadSpeedFactorBonus")
    val rangeSkillBonus = get("rangeSkillBonus")
    val rigDrawback = get("drawback")
    val scanResolution = get("scanResolution")
    val shieldBoostMultiplier = get("shieldBoostMultiplier")
    val signatureRadius = get("signatureRadius")
    val signatureRadiusBonus = get("signatureRadiusBonus")
    val targetingRange = get("maxTargetRange")
    val trackingSpeed = get("trackingSpeed")
    val trackingSpeedBonus = get("trackingSpeedBonus")
    val velocityBonus = get("velocityBonus")
    val weaponRangeMultiplier = get("weaponRangeMultiplier")

}


/**
 * The effects, by id.
 */
class Effects(effects: Collection<Effect>) : Collection<Effect> by effects {

    private val byId = effects.associateBy { it.id }

    operator fun get(id: Int) = byId.getValue(id)

}


/**
 * The ids of the item types the program refers to.
 */
object ItemTypeIds {
    const val afterburnerSkill = 3450
    const val bombDeploymentSkill = 28073
    const val capitalShieldEmissionSystemsSkill = 24571
    const val highSpeedManeuveringSkill = 3454
    const val propulsionJammingSkill = 3435
    const val sensorLinkingSkill = 3433
    const val shieldEmissionSystemsSkill = 3422
    const val targetPaintingSkill = 19921
    const val weaponDisruptionSkill = 3434
}
