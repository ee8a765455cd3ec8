package ixlavik.storage

import eve.data.DamageType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import ixlavik.fitting.items.Module

/**
 * A fit as it's stored: item types by id. [id] is null until the fit is added to the fits;
 * [skillSetId] null means the default skill set. Racks hold null for empty slots.
 *
 * The remote effects name the fits they come from by id. [moduleEffects] and [droneEffects] are
 * modules and drones projected on the fit by no fit.
 */
@Serializable
data class StoredFit(
    val id: Int?,
    val creationTime: Long,
    val lastModifiedTime: Long,
    val name: String,
    val tags: List<String>,
    val skillSetId: Int?,
    val shipTypeId: Int,
    val pilotSecurityStatus: Double?,
    val isFlagship: Boolean,
    val tacticalMode: StoredTacticalMode?,
    @Serializable(with = StoredSubsystemsSerializer::class)
    val subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>?,
    val highSlotRack: List<StoredModule?>,
    val medSlotRack: List<StoredModule?>,
    val lowSlotRack: List<StoredModule?>,
    val rigSlotRack: List<StoredModule?>,
    val droneGroups: List<StoredDroneGroup>,
    val cargoItems: List<StoredCargoItem>,
    val implants: List<StoredImplant>,
    val boosters: List<StoredBooster>,
    val environments: List<StoredEnvironment>,
    val commandEffects: List<StoredRemoteEffect>,
    val hostileEffects: List<StoredRemoteEffect>,
    val friendlyEffects: List<StoredRemoteEffect>,
    val moduleEffects: List<StoredModule>,
    val droneEffects: List<StoredDroneGroup>,
    val incomingDamageEffects: List<StoredDamageEffect>,
) {

    @Serializable
    data class StoredModule(
        val itemId: Int,
        val state: Module.State,
        val chargeTypeId: Int?,
        val mutation: StoredMutation? = null,
        val spoolupCycles: Double? = null,
        val adaptationCycles: Int? = null,
    )

    /**
     * [initialCount] is the number of drones in the group.
     */
    @Serializable
    data class StoredDroneGroup(
        val droneTypeId: Int,
        val initialCount: Int,
        val active: Boolean,
        val mutation: StoredMutation?,
    )

    @Serializable
    data class StoredCargoItem(val cargoItemTypeId: Int, val amount: Int)

    @Serializable
    data class StoredImplant(val implantTypeId: Int, val active: Boolean)

    /**
     * [enabledSideEffectIds] are the effect ids of the booster's side effects that are applied.
     */
    @Serializable
    data class StoredBooster(val boosterTypeId: Int, val active: Boolean, val enabledSideEffectIds: List<Int>)

    @Serializable
    data class StoredSubsystem(val subsystemTypeId: Int) {
        constructor(type: SubsystemType) : this(type.itemId)
    }

    @Serializable
    data class StoredTacticalMode(val tacticalModeTypeId: Int) {
        constructor(type: TacticalModeType) : this(type.itemId)
    }

    @Serializable
    data class StoredEnvironment(val environmentTypeId: Int)

    @Serializable
    data class StoredRemoteEffect(val sourceFitId: Int, val enabled: Boolean)

    /**
     * The attribute values, by attribute id, of a module or drone made by a mutaplasmid.
     */
    @Serializable
    data class StoredMutation(val mutaplasmidTypeId: Int, val attributeValues: List<Pair<Int, Double>>)

    /**
     * Damage the fit takes: of one [damageType], of the charge of [chargeTypeId], of a drone of [droneTypeId], or of
     * the fit of [sourceFitId].
     */
    @Serializable
    data class StoredDamageEffect(
        val damageType: DamageType? = null,
        val chargeTypeId: Int? = null,
        val sourceFitId: Int? = null,
        val droneTypeId: Int? = null,
    )
}

private object StoredSubsystemsSerializer : KSerializer<ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>> {

    private val listSerializer = ListSerializer(StoredFit.StoredSubsystem.serializer())

    override val descriptor = listSerializer.descriptor

    override fun serialize(encoder: Encoder, value: ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>) =
        listSerializer.serialize(encoder, value.values)

    override fun deserialize(decoder: Decoder): ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem> {
        val subsystems = listSerializer.deserialize(decoder)
        return valueByEnum { subsystems[it.ordinal] }
    }
}
