/*
 * Turns the game data JSON into an EveData. readEveData decodes the whole stream into the private
 * File classes, then builds attributes, market groups and meta groups. After those come effects,
 * which name attributes and skill types, and then the item types of each kind, which name
 * attributes, effects and skills. This order is needed because each step resolves names through
 * maps or lookups built by earlier steps, and an unknown name throws instead of being skipped.
 * Finally the mutaplasmids are converted and everything is passed to EveData's constructor.
 */
package eve.data

import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.MaterialType
import eve.data.types.MiscItemType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.InputStream


// The game data file (JSON):
// - "attributes": [id, name, default value, stackable (0/1), high is good (0/1)]
// - "marketGroups": [id, name, parent id or null]; "metaGroups": [id, name]
// - "effects": effect objects (FileEffect); their attributes are referred to by name.
// - "types": item type objects (FileType) by kind; their attributes, effects and required skills are referred to
//   by name. The "character" kind holds the one type of the character (pilot).
// - "mutaplasmids": mutaplasmid objects (FileMutaplasmid): the ids of the types each mutates ("targets") into the
//   type "result", and the multiplier range of each attribute it mutates, by attribute name.


@Serializable
private class FileData(
    val attributes: List<JsonArray>,
    val marketGroups: List<JsonArray>,
    val metaGroups: List<JsonArray>,
    val effects: List<FileEffect>,
    val types: Map<String, List<FileType>>,
    val mutaplasmids: List<FileMutaplasmid> = emptyList(),
)

/**
 * Every id in targets mutates into the one result type; each attrs list gives the low and high
 * multipliers in its first two entries.
 */
@Serializable
private class FileMutaplasmid(val id: Int, val name: String, val targets: List<Int>, val result: Int, val attrs: Map<String, List<Double>>)

/**
 * The duration, discharge, range, falloff and tracking fields hold attribute names, not ids. A
 * non-null chance is the only thing that marks an effect as a booster side effect.
 */
@Serializable
private class FileEffect(
    val id: Int,
    val name: String,
    val category: Effect.Category,
    val offensive: Boolean = false,
    val assistive: Boolean = false,
    val duration: String? = null,
    val discharge: String? = null,
    val range: String? = null,
    val falloff: String? = null,
    val tracking: String? = null,
    val chance: String? = null,
    val modifiers: List<FileModifier> = emptyList(),
)

/**
 * The serialized keys for domain and function are "d" and "f". attr and by are attribute names,
 * and skill is a type name resolved through the type-name map.
 */
@Serializable
private class FileModifier(
    @SerialName("d") val domain: AttributeModifier.Domain,
    @SerialName("f") val function: AttributeModifier.Function,
    val op: AttributeModifier.Operation,
    val attr: String,
    val by: String,
    val group: Int? = null,
    val skill: String? = null,
)

/**
 * Absent fields take the defaults here. A null parent makes the type its own variation parent, and
 * skills are keyed by skill type name.
 */
@Serializable
private class FileType(
    val id: Int,
    val name: String,
    val group: Int,
    val market: Int? = null,
    val meta: Int? = null,
    val parent: Int? = null,
    val volume: Double = 0.0,
    val skills: Map<String, Int> = emptyMap(),
    val attrs: Map<String, Double> = emptyMap(),
    val effects: List<String> = emptyList(),
)


/**
 * Ships whose group is one of the first two ids get usesSubsystems or hasTacticalModes.
 */
private object Groups {
    const val STRATEGIC_CRUISER = 963
    const val TACTICAL_DESTROYER = 1305
    // Every subsystem's group must be a key here, because getValue throws for any other group.
    val SUBSYSTEM_KINDS = mapOf(
        958 to SubsystemType.Kind.CORE,
        954 to SubsystemType.Kind.DEFENSIVE,
        956 to SubsystemType.Kind.OFFENSIVE,
        957 to SubsystemType.Kind.PROPULSION,
    )
}

/**
 * A module's slot type comes from the first of its effect names found here; a module with none of
 * them makes firstNotNullOf throw.
 */
private val SLOT_TYPE_BY_EFFECT = mapOf(
    "hiPower" to ModuleSlotType.HIGH,
    "medPower" to ModuleSlotType.MEDIUM,
    "loPower" to ModuleSlotType.LOW,
    "rigSlot" to ModuleSlotType.RIG,
)

/**
 * This order sets the order of the values passed to DamagePattern; a missing damage attribute
 * counts as 0.0.
 */
private val DAMAGE_ATTRIBUTES = listOf("emDamage", "thermalDamage", "kineticDamage", "explosiveDamage")

/**
 * Charge group ids that are absent are skipped, and duplicates collapse in the resulting Set.
 */
private val CHARGE_GROUP_ATTRIBUTES = listOf("chargeGroup1", "chargeGroup2", "chargeGroup3", "chargeGroup4", "chargeGroup5")

/**
 * An implant's learning bonus is the largest of these values, truncated to Int, or null when none
 * is present or the largest isn't positive.
 */
private val LEARNING_BONUS_ATTRIBUTES =
    listOf("charismaBonus", "intelligenceBonus", "memoryBonus", "perceptionBonus", "willpowerBonus")


/**
 * Reads the game data file from the stream.
 */
fun readEveData(input: InputStream): EveData {
    // Reads the whole stream into memory as UTF-8. The default Json configuration throws on keys
    // the File classes don't declare.
    val file = Json.decodeFromString<FileData>(input.readBytes().decodeToString())

    // Rows are read by position. Any nonzero flag counts as true, so both 1 and 2 give true.
    val attributes = Attributes(file.attributes.map {
        Attribute(
            id = it[0].jsonPrimitive.int,
            name = it[1].jsonPrimitive.content,
            defaultValue = it[2].jsonPrimitive.double,
            isStackable = it[3].jsonPrimitive.int != 0,
            highIsGood = it[4].jsonPrimitive.int != 0,
        )
    })
    // intOrNull turns a JSON null parent into null, which is how a root group is stored.
    val marketGroups = MarketGroups(file.marketGroups.map {
        MarketGroup(it[0].jsonPrimitive.int, it[1].jsonPrimitive.content, it[2].jsonPrimitive.intOrNull)
    })
    // MetaGroups looks up ids 1 and 2 as soon as it is built, so the file must contain both.
    val metaGroups = MetaGroups(file.metaGroups.map { MetaGroup(it[0].jsonPrimitive.int, it[1].jsonPrimitive.content) })
    // All kinds are merged, so skills and ships can be found by name from any other kind. If two
    // types share a name, associate keeps the id of the later one.
    val allTypes = file.types.values.flatten()
    val typeIdByName = allTypes.associate { it.name to it.id }
    // A null name gives a null id; a name that isn't an attribute throws.
    fun attributeId(name: String?) = name?.let { attributes[it].id }

    // Effects are built before any item type. Their modifiers need attribute ids and skill type
    // ids, both resolved by name.
    val effects = Effects(file.effects.map { effect ->
        Effect(
            id = effect.id,
            name = effect.name,
            category = effect.category,
            isOffensive = effect.offensive,
            isAssistive = effect.assistive,
            durationAttributeId = attributeId(effect.duration),
            dischargeAttributeId = attributeId(effect.discharge),
            rangeAttributeId = attributeId(effect.range),
            falloffAttributeId = attributeId(effect.falloff),
            trackingSpeedAttributeId = attributeId(effect.tracking),
            modifiers = effect.modifiers.map {
                // A modifier with attr "maxVelocity" stores that attribute's id as
                // modifiedAttributeId; the same name lookup applies to by.
                AttributeModifier(
                    domain = it.domain,
                    function = it.function,
                    operation = it.op,
                    modifiedAttributeId = attributes[it.attr].id,
                    modifyingAttributeId = attributes[it.by].id,
                    groupId = it.group,
                    skillTypeId = it.skill?.let(typeIdByName::getValue),
                )
            }
        )
    })
    // Item types list effects by name. This map gives their ids, and for boosters the chance and
    // modifiers of each effect.
    val fileEffectByName = file.effects.associateBy { it.name }

    // A kind missing from the file yields an empty list. For each type, metaLevel is metaLevelOld
    // truncated to Int and variationParentTypeId falls back to the type's own id.
    fun itemTypes(kind: String, create: (FileType, ItemTypeData) -> EveItemType) = file.types[kind].orEmpty().map { type ->
        val data = ItemTypeData(
            itemId = type.id,
            name = type.name,
            groupId = type.group,
            marketGroup = type.market?.let { marketGroups[it] },
            metaGroupId = type.meta,
            metaLevel = type.attrs["metaLevelOld"]?.toInt(),
            variationParentTypeId = type.parent ?: type.id,
            volume = type.volume,
            attributeValues = type.attrs.mapKeys { attributes[it.key].id },
            effectReferences = type.effects.map { fileEffectByName.getValue(it).id },
            requiredSkills = type.skills.mapKeys { typeIdByName.getValue(it.key) },
        )
        // The FileType is passed along with the shared data so that each kind can read its own
        // attributes.
        create(type, data)
    }

    // Yields null unless totalDamage is positive; for example, a charge with none of the four
    // damage attributes gets no pattern.
    fun FileType.damagePattern() =
        DamagePattern(DAMAGE_ATTRIBUTES.map { attrs[it] ?: 0.0 }).takeIf { it.totalDamage > 0 }

    // single throws unless the character kind holds exactly one type.
    val characterType = itemTypes("character") { _, data -> MiscItemType(data) }.single()
    // The kinds are joined into one list in this order. A missing slot count is 0, and a missing
    // rigSize stays null.
    val types = itemTypes("ships") { type, data ->
        ShipType(
            data = data,
            fitting = ShipType.Fitting(
                slots = ShipType.Fitting.Slots(
                    high = type.attrs["hiSlots"]?.toInt() ?: 0,
                    med = type.attrs["medSlots"]?.toInt() ?: 0,
                    low = type.attrs["lowSlots"]?.toInt() ?: 0,
                ),
                rigSize = type.attrs["rigSize"]?.toInt(),
            ),
            usesSubsystems = type.group == Groups.STRATEGIC_CRUISER,
            hasTacticalModes = type.group == Groups.TACTICAL_DESTROYER,
        )
    } + itemTypes("modules") { type, data ->
        val slotType = type.effects.firstNotNullOf { SLOT_TYPE_BY_EFFECT[it] }
        // A fitting need is null when its attribute is absent. rigSize is kept only for rig-slot
        // modules, and chargeCapacity defaults to 0.0.
        ModuleType(
            data = data,
            slotType = slotType,
            rigSize = if (slotType == ModuleSlotType.RIG) type.attrs["rigSize"]?.toInt() else null,
            powerNeed = type.attrs["power"],
            cpuNeed = type.attrs["cpu"],
            capacitorNeed = type.attrs["capacitorNeed"],
            calibrationNeed = type.attrs["upgradeCost"],
            chargeGroupIds = CHARGE_GROUP_ATTRIBUTES.mapNotNull { type.attrs[it]?.toInt() }.toSet(),
            chargeSize = type.attrs["chargeSize"]?.toInt(),
            chargeCapacity = type.attrs["capacity"] ?: 0.0,
        )
    } + itemTypes("charges") { type, data ->
        ChargeType(data, damagePattern = type.damagePattern(), chargeSize = type.attrs["chargeSize"]?.toInt())
    } + itemTypes("drones") { type, data ->
        DroneType(data, damagePattern = type.damagePattern(), bandwidthUsed = type.attrs["droneBandwidthUsed"] ?: 0.0)
    } + itemTypes("implants") { type, data ->
        ImplantType(
            data = data,
            slot = type.attrs.getValue("implantness").toInt(),
            skillLearningBonus = LEARNING_BONUS_ATTRIBUTES.mapNotNull { type.attrs[it]?.toInt() }.maxOrNull()?.takeIf { it > 0 },
        )
    } + itemTypes("boosters") { type, data ->
        BoosterType(
            data = data,
            slot = type.attrs.getValue("boosterness").toInt(),
            sideEffects = type.effects.map(fileEffectByName::getValue).filter { it.chance != null }.map {
                // The side effect's attribute is the one changed by the effect's first modifier;
                // first throws for a chance effect with no modifiers.
                BoosterType.SideEffect(it.id, attributes[it.modifiers.first().attr])
            }
        )
    } + itemTypes("subsystems") { type, data ->
        SubsystemType(
            data = data,
            kind = Groups.SUBSYSTEM_KINDS.getValue(type.group),
            shipId = type.attrs.getValue("fitsToShipType").toInt(),
        )
    } + itemTypes("tacticalModes") { type, data ->
        // Named "<ship name> <kind> Mode"
        val kind = TacticalModeType.Kind.entries.single { type.name.endsWith(" ${it.displayName} Mode") }
        // The ship is found by stripping the kind suffix: "Foo Bar Mode", whose kind displays as
        // "Bar", gives ship name "Foo". single throws unless exactly one kind matches.
        TacticalModeType(
            data = data,
            kind = kind,
            shipId = typeIdByName.getValue(type.name.removeSuffix(" ${kind.displayName} Mode")),
        )
    } + itemTypes("environments") { _, data ->
        EnvironmentType(data)
    } + itemTypes("skills") { _, data ->
        SkillType(data)
    } + itemTypes("materials") { _, data ->
        MaterialType(data)
    } + itemTypes("misc") { _, data ->
        MiscItemType(data)
    }

    // Each mutaplasmid range is built from the first two list entries, so [0.8, 1.2] becomes
    // 0.8..1.2 under the attribute's id.
    return EveData(
        attributes = attributes,
        effects = effects,
        marketGroups = marketGroups,
        metaGroups = metaGroups,
        characterType = characterType,
        itemTypes = types,
        mutaplasmids = file.mutaplasmids.map { mutaplasmid ->
            Mutaplasmid(
                id = mutaplasmid.id,
                name = mutaplasmid.name,
                resultingTypeIdByTargetTypeId = mutaplasmid.targets.associateWith { mutaplasmid.result },
                attributeRanges = mutaplasmid.attrs.entries.associate { (name, range) -> attributes[name].id to range[0]..range[1] },
            )
        },
    )
}
