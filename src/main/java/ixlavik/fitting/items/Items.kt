/*
 * Defines the items a fit is made of (ship, character, skills, modules, charges, drone groups,
 * implants, boosters, subsystems, tactical modes, cargo and environments), each an EveItem whose
 * properties are looked up by attribute name through the fit's engine. Each class decides which
 * effect categories are in force from its own snapshot state (module state, enabled flags, chosen
 * side effects), and several report an illegalFittingReason from the fit's slots, hardpoints and
 * group limits. The shared extensions turn properties into cycle times, per-second rates and
 * damage patterns. State setters are internal, and the public setters take a
 * FittingEngine.ModificationScope, which can only be obtained inside FittingEngine.modify.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.Effect
import eve.data.EveItemType
import eve.data.ItemTypeData
import eve.data.MiningInfo
import eve.data.SensorType
import eve.data.typeid.isLegion
import eve.data.typeid.isProteus
import eve.data.typeid.isTengu
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleOrDroneType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Defenses
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SpoolupCycles


/**
 * ecmStrength picks an entry by SensorType ordinal, so this list must follow that enum's
 * declaration order; reordering either one silently pairs a sensor type with another type's
 * jamming attribute.
 */
private val SENSOR_STRENGTH_BONUS_ATTRIBUTES = listOf(
    "scanRadarStrengthBonus", "scanLadarStrengthBonus", "scanMagnetometricStrengthBonus", "scanGravimetricStrengthBonus"
)

/**
 * damagePattern passes the values in this order to DamagePattern, and damagePropertyByType indexes
 * the list by DamageType ordinal, so the order must match that enum's order.
 */
private val DAMAGE_ATTRIBUTES = listOf("emDamage", "thermalDamage", "kineticDamage", "explosiveDamage")


/**
 * A type for the items the game data has no type for (the character, the warfare buffs).
 */
internal class PseudoType(name: String) :
    EveItemType(ItemTypeData(0, name, 0, null, null, null, 0, 0.0, emptyMap(), emptyList(), emptyMap()))


/**
 * The time (ms) of a cycle of the item (its duration, or its rate of fire); `null` if it doesn't cycle.
 */
internal val EveItem<*>.cycleTime: Double?
    get() = cycleTimeProperty?.doubleValue


/**
 * The property holding the time (ms) of a cycle of the item (its duration, or its rate of fire); `null` if it doesn't
 * cycle.
 */
internal val EveItem<*>.cycleTimeProperty: AttributeProperty<Double>?
    get() = listOf("duration", "speed").firstNotNullOfOrNull { name -> propertyOrNull(name)?.takeIf { it.doubleValue > 0 } }


/**
 * The per-second rate of an amount the item applies once per cycle; `null` if the item doesn't have the amount or
 * doesn't cycle.
 */
internal fun EveItem<*>.perSecond(amountAttribute: String): Double? {
    // Returns null before looking at the cycle time when the item's type lacks the attribute.
    val amount = propertyOrNull(amountAttribute)?.doubleValue ?: return null
    // The amount per cycle is scaled by 1000 because cycle times are in ms; for example, 400 per
    // 5000 ms cycle gives 400 * 1000 / 5000 = 80 per second. Items with no positive duration or
    // speed give null.
    return cycleTime?.let { amount * 1000 / it }
}


/**
 * The damage the item (a charge, a drone) deals with one shot, multiplied by [multiplier].
 */
internal fun EveItem<*>.damagePattern(multiplier: Double): DamagePattern? =
    DamagePattern(DAMAGE_ATTRIBUTES.map { value(it) * multiplier }).takeIf { it.totalDamage > 0 }


/**
 * The ship of a fit.
 */
class Ship internal constructor(fit: Fit, type: ShipType) : EveItem<ShipType>(fit, type) {

    val signatureRadius get() = property("signatureRadius")
    val maxLockedTargets get() = property("maxLockedTargets")
    /**
     * The attribute name ends with "Impedance", so if the game data lacks it,
     * FittingEngine.attribute gives a default of 1 rather than 0.
     */
    val remoteRepairEffectiveness get() = property("remoteRepairImpedance")
    val remoteAssistanceEffectiveness get() = property("remoteAssistanceImpedance")
    /**
     * Null when the ship's type doesn't have the attribute.
     */
    val jumpDriveConsumptionAmount get() = propertyOrNull("jumpDriveConsumptionAmount")
    /**
     * Named as a multiplier, so a missing attribute defaults to 1.
     */
    val warpSpeed get() = property("warpSpeedMultiplier")
    val warpCapacitorNeed get() = property("warpCapacitorNeed")

    /**
     * The security status of the pilot, which bonuses some ships; `null` if the ship has no such bonus.
     */
    val pilotSecurityStatus get() = propertyOrNull("pilotSecurityStatus")

    /**
     * The scope isn't used in the body; requiring it means the call runs inside
     * FittingEngine.modify, which bumps the version so cached values are computed anew.
     */
    fun setPilotSecurityStatus(scope: FittingEngine.ModificationScope, value: Double) = scope.run {
        // Uses property rather than propertyOrNull, so the override is set even when the ship's
        // type lacks the attribute.
        property("pilotSecurityStatus").baseOverride = value
    }

    /**
     * The things [canFit] depends on, to use as keys of `remember`.
     */
    val canFitModuleKeys: Collection<Any>
        get() = listOf(type)

    /**
     * Whether the module can be fitted to the ship: rigs of the ship's rig size and modules not restricted to other
     * ship types or groups.
     */
    fun canFit(type: ModuleType): Boolean {
        // Only rigs are checked for size; every other module skips this test.
        if (type.isRig() && (type.rigSize != this.type.fitting.rigSize)) return false
        // The type's attributeValues are keyed by attribute id, so each key is turned into a name
        // through the game data's attribute list.
        val attributes = fit.engine.eveData.attributes
        val allowed = type.attributeValues.filterKeys {
            // Every attribute whose name starts with one of these prefixes counts as a
            // restriction; its value is a ship group id or ship type id stored as a double.
            attributes[it].name.let { name -> name.startsWith("canFitShipGroup") || name.startsWith("canFitShipType") }
        }.values
        // No restriction attributes means any ship may fit the module; otherwise one value must
        // equal the ship's group id or type id. For example, values [25.0, 419.0] allow a ship of
        // group 419 and reject one of group 26 whose type id is neither.
        return allowed.isEmpty() || allowed.any { (it.toInt() == this.type.groupId) || (it.toInt() == this.type.itemId) }
    }

    /**
     * Only passive and online effects of the hull apply; active and overload effects never do.
     */
    override fun isInForce(effect: Effect) = effect.category.let { (it == Effect.Category.PASSIVE) || (it == Effect.Category.ONLINE) }

}


/**
 * The character flying a fit; the location of its skills, implants and boosters.
 */
class Character internal constructor(fit: Fit) : EveItem<EveItemType>(fit, fit.engine.eveData.characterType) {

    /**
     * Used by Module.volleyPattern for launchers whose type has no damageMultiplier; the name ends
     * with "Multiplier", so a missing attribute defaults to 1.
     */
    val missileDamageMultiplier get() = property("missileDamageMultiplier")

}


/**
 * A skill of the character, at the level of the fit's skill set.
 */
class Skill internal constructor(fit: Fit, type: SkillType, val level: Int) : EveItem<SkillType>(fit, type) {

    init {
        // Writes the fixed level into the skillLevel property when the skill is made, so effects
        // that scale with skill level read it; level is a val, so a new level needs a new Skill.
        property("skillLevel").baseOverride = level.toDouble()
    }

}


/**
 * A module fitted to a ship.
 */
class Module internal constructor(fit: Fit, type: ModuleType, slotIndex: Int) : EveItem<ModuleType>(fit, type) {

    /**
     * The declaration order is the activation ladder: isInForce and the group limits compare with
     * >=, so an overloaded module also counts as active and online, and an active one as online.
     */
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    /**
     * Zero-based; illegalFittingReason compares it with the ship's slot total and shows it plus
     * one.
     */
    var slotIndex: Int by mutableIntStateOf(slotIndex)
        internal set

    /**
     * New modules start online, so their online effects apply as soon as fitModule returns, while
     * active effects wait for setState.
     */
    var state: State by mutableStateOf(State.ONLINE)
        internal set

    /**
     * Replaced as a whole by ModificationScope.setCharge, which builds a new Charge or sets null
     * to unload.
     */
    var loadedCharge: Charge? by mutableStateOf(null)
        internal set

    /**
     * The cycles a spooling module (one whose bonus grows each cycle) has run; `null` for fully spooled.
     */
    var spoolupCycles: SpoolupCycles? by mutableStateOf(null)
        private set

    /**
     * The cycles a resistance-adapting module has run; `null` for fully adapted.
     */
    var adaptationCycles: AdaptationCycles? by mutableStateOf(null)
        private set

    /**
     * The per-cycle bonus of a spooling module; `null` if the module doesn't spool up.
     */
    val spoolupCyclesProperty get() = propertyOrNull("damageMultiplierBonusPerCycle") ?: propertyOrNull("repairMultiplierBonusPerCycle")

    /**
     * The resistance shift of a resistance-adapting module; `null` if the module doesn't adapt.
     */
    val adaptationCyclesProperty get() = propertyOrNull("resistanceShiftAmount")

    /**
     * The scope isn't used in the body; needing one ties the change to FittingEngine.modify. Null
     * means fully spooled.
     */
    fun setSpoolupCycles(scope: FittingEngine.ModificationScope, cycles: SpoolupCycles?) = scope.run { spoolupCycles = cycles }

    /**
     * Same scope rule as setSpoolupCycles; null means fully adapted.
     */
    fun setAdaptationCycles(scope: FittingEngine.ModificationScope, cycles: AdaptationCycles?) = scope.run { adaptationCycles = cycles }

    /**
     * The factor spooling multiplies the module's effect by.
     */
    internal val spoolupFactor: Double
        get() {
            // Modules without a per-cycle bonus attribute are not scaled: the factor is 1.
            val perCycle = spoolupCyclesProperty?.doubleValue ?: return 1.0
            // With neither max attribute, the cap is 0, which keeps the factor at 1.
            val max = (propertyOrNull("damageMultiplierBonusMax") ?: propertyOrNull("repairMultiplierBonusMax"))?.doubleValue ?: 0.0
            // The bonus is per-cycle bonus times cycles run, capped at the max; null cycles use
            // the max. For example, 0.05 per cycle and max 0.5 give 1.2 after 4 cycles, 1.5 after
            // 20 cycles, and 1.5 when fully spooled.
            return 1 + minOf(max, spoolupCycles?.let { perCycle * it.count } ?: max)
        }

    /**
     * Each category needs at least the matching state; overload effects need exactly OVERLOADED,
     * and any other category never applies to a module.
     */
    override fun isInForce(effect: Effect) = when (effect.category) {
        Effect.Category.PASSIVE -> true
        Effect.Category.ONLINE -> state >= State.ONLINE
        Effect.Category.ACTIVE -> state >= State.ACTIVE
        Effect.Category.OVERLOAD -> state == State.OVERLOADED
        else -> false
    }

    /**
     * The checks run in order and only the first failing one is reported.
     */
    override val illegalFittingReason: String?
        get() {
            val slots = fit.fitting.slots[type.slotType].total
            // Includes this module itself, so a lone module already counts as one.
            val sameGroup = fit.modules.all.filter { it.type.groupId == type.groupId }
            fun exceeds(limitAttribute: String, state: State): Boolean {
                // An absent or non-positive limit means no limit for that attribute.
                val limit = propertyOrNull(limitAttribute)?.doubleValue?.takeIf { it > 0 } ?: return false
                // Only modules that are themselves at or above the state are flagged, and then
                // every such module of the group is. For example, maxGroupOnline 1 with two online
                // modules of the group makes both report; with State.OFFLINE every fitted module
                // counts.
                return (this.state >= state) && (sameGroup.count { it.state >= state } > limit)
            }
            // Hardpoint counts go negative once more turrets or launchers are fitted than the ship
            // has, and every turret or launcher then reports it.
            return when {
                // For example, slotIndex 3 on a ship with 3 slots of that type reports slot 4.
                slotIndex >= slots -> "The ship has no ${type.slotType.slotName.lowercase()} slot ${slotIndex + 1}"
                !fit.ship.canFit(type) -> "Can't be fitted to a ${fit.ship.type.name}"
                (fit.engine.isTurret(this) && (fit.fitting.turretHardpoints.available < 0)) ||
                        (fit.engine.isLauncher(this) && (fit.fitting.launcherHardpoints.available < 0)) ->
                    "Not enough hardpoints"
                // State.OFFLINE makes this count every fitted module of the group, whatever its
                // state.
                exceeds("maxGroupFitted", State.OFFLINE) -> "Too many modules of this group fitted"
                exceeds("maxGroupOnline", State.ONLINE) -> "Too many modules of this group online"
                exceeds("maxGroupActive", State.ACTIVE) -> "Too many modules of this group active"
                else -> null
            }
        }

    val speedFactorBonus get() = property("speedFactor")
    val speedFactor get() = property("speedFactor")
    val unchargedArmorHpRepaired get() = property("armorDamageAmount")
    val armorHpRepaired get() = property("armorDamageAmount")
    val shieldHpBoosted get() = property("shieldBonus")
    val virusStrength get() = property("virusStrength")
    val virusCoherence get() = property("virusCoherence")
    val accessDifficultyBonus get() = property("accessDifficultyBonus")
    val heatDamage get() = property("heatDamage")
    val maxGroupActive get() = property("maxGroupActive")
    val maxGroupOnline get() = property("maxGroupOnline")
    val miningAmount get() = property("miningAmount")
    val miningCritChance get() = property("miningCritChance")
    val miningResidueProbability get() = property("miningWasteProbability")
    val stabilizeCloakDuration get() = property("stabilizeCloakDuration")
    val buffDuration get() = property("buffDuration")
    /**
     * Prefers a positive duration or speed; otherwise falls back to the duration property,
     * whatever its value.
     */
    val activationDuration get() = cycleTimeProperty ?: property("duration")
    val scanTime get() = property("duration")
    val optimalRange get() = property("maxRange")
    val falloffRange get() = property("falloff")
    val trackingSpeed get() = property("trackingSpeed")
    val powerNeed get() = property("power")
    val cpuNeed get() = property("cpu")
    val capacitorNeed get() = property("capacitorNeed")
    val damageMultiplier get() = property("damageMultiplier")
    val targetingRangeBonus get() = property("maxTargetRangeBonus")
    val scanResolutionBonus get() = property("scanResolutionBonus")
    val targetingDelayAfterDecloaking get() = property("cloakingTargetingDelay")
    val optimalRangeBonus get() = property("maxRangeBonus")
    val falloffBonus get() = property("falloffBonus")
    val trackingSpeedBonus get() = property("trackingSpeedBonus")
    val missileVelocityBonus get() = property("missileVelocityBonus")
    val missileFlightTimeBonus get() = property("explosionDelayBonus")
    val explosionVelocityBonus get() = property("aoeVelocityBonus")
    val explosionRadiusBonus get() = property("aoeCloudSizeBonus")
    val signatureRadiusBonus get() = property("signatureRadiusBonus")

    /**
     * The jamming strength against each sensor type; `null` for the types the module doesn't jam.
     */
    val ecmStrength: ValueByEnum<SensorType, AttributeProperty<Double>?>
        get() = valueByEnum { propertyOrNull(SENSOR_STRENGTH_BONUS_ATTRIBUTES[it.ordinal]) }

    /**
     * The damage of one shot of the module (with its charge); `null` for modules that don't deal damage.
     */
    val volleyPattern: DamagePattern?
        get() {
            // Modules whose type has damageMultiplier use it; launchers without it use the
            // character's missile multiplier, and any other module uses 1.
            val multiplier = propertyOrNull("damageMultiplier")?.doubleValue ?:
                if (fit.engine.isLauncher(this)) fit.character.missileDamageMultiplier.doubleValue else 1.0
            // Damage comes from the loaded charge's attributes, or from the module's own when no
            // charge is loaded, scaled by the multiplier and spooling. For example, a charge with
            // 10 EM and 8 thermal, multiplier 2 and spoolup factor 1.2 gives 24 EM and 19.2
            // thermal; a pattern totalling 0 gives null.
            return (loadedCharge ?: this).damagePattern(multiplier * spoolupFactor)
        }

    /**
     * The damage per second of the module; `null` for modules that don't deal damage.
     */
    val dps: Double?
        get() = volleyPattern?.let { volley -> cycleTime?.let { volley.totalDamage * 1000 / it } }

    /**
     * The amount the module mines; `null` if it doesn't mine.
     */
    val miningInfo: MiningInfo?
        get() = (loadedCharge?.propertyOrNull("specialisationAsteroidYieldMultiplier")?.doubleValue ?: 1.0).let { crystal ->
            val perSecond = perSecond("miningAmount") ?: return null
            // Null when the module's type has no waste probability; the probability is a
            // percentage, hence the division by 100.
            val residue = propertyOrNull("miningWasteProbability")?.let {
                // For example, 10 per second, 20% probability and a wasted volume multiplier of 1
                // give 10 * 3600 * 20 / 100 = 7200 per hour.
                perSecond * 3600 * it.doubleValue / 100 * value("miningWastedVolumeMultiplier")
            }
            // The crystal multiplier of the loaded charge scales the mined amount but not the
            // residue; for example, 10 per second with a crystal of 1.5 gives 54000 per hour.
            MiningInfo(perSecond * crystal * 3600, residue)
        }

}


/**
 * A charge loaded into a module.
 */
class Charge internal constructor(fit: Fit, type: ChargeType, val module: Module) : EveItem<ChargeType>(fit, type) {

    /**
     * A loaded charge's passive and online effects always apply; its active effects apply only
     * while the module is active or overloaded, and other categories never do.
     */
    override fun isInForce(effect: Effect) = when (effect.category) {
        Effect.Category.PASSIVE, Effect.Category.ONLINE -> true
        Effect.Category.ACTIVE -> module.state >= Module.State.ACTIVE
        else -> false
    }

    val missileVelocity get() = property("maxVelocity")
    val missileFlightTime get() = property("explosionDelay")
    val missileExplosionRadius get() = property("aoeCloudSize")
    val missileExplosionVelocity get() = property("aoeVelocity")
    val explosionRadius get() = property("aoeCloudSize")
    val explosionVelocity get() = property("aoeVelocity")
    val scanDeviation get() = property("baseMaxScanDeviation")
    val scanStrength get() = property("baseSensorStrength")
    val baseSensorStrength get() = property("baseSensorStrength")
    val scanTime get() = property("duration")

    /**
     * Indexed by DamageType ordinal into DAMAGE_ATTRIBUTES; null for damage types the charge's
     * type lacks.
     */
    val damagePropertyByType: ValueByEnum<DamageType, AttributeProperty<Double>?>
        get() = valueByEnum { propertyOrNull(DAMAGE_ATTRIBUTES[it.ordinal]) }

}


/**
 * A group of drones of one type; [active] tells whether they are launched.
 */
class DroneGroup internal constructor(fit: Fit, type: DroneType, size: Int) : EveItem<DroneType>(fit, type) {

    /**
     * Changed through ModificationScope.setSize; totals such as totalVolleyDamage multiply by it.
     */
    var size: Int by mutableIntStateOf(size)
        internal set

    /**
     * New groups are not launched until ModificationScope.setActive.
     */
    var active: Boolean by mutableStateOf(false)
        internal set

    /**
     * For example, 5 launched drones give 5 and 5 unlaunched drones give 0.
     */
    internal val activeCount: Int
        get() = if (active) size else 0

    /**
     * Created once per group and kept for the group's life.
     */
    val defenses = Defenses(this)

    val damageMultiplier get() = property("damageMultiplier")
    val activationDuration get() = cycleTimeProperty ?: property("duration")
    val miningAmount get() = property("miningAmount")
    val maxVelocity get() = property("maxVelocity")
    val mwdSpeed get() = property("entityCruiseSpeed")
    val speedFactorBonus get() = property("speedFactor")
    val shieldHpBoosted get() = propertyOrNull("shieldBonus")
    val armorHpRepaired get() = propertyOrNull("armorDamageAmount")
    val signatureRadiusBonus get() = propertyOrNull("signatureRadiusBonus")
    val targetingRangeBonus get() = propertyOrNull("maxTargetRangeBonus")
    val scanResolutionBonus get() = propertyOrNull("scanResolutionBonus")
    val optimalRangeBonus get() = propertyOrNull("maxRangeBonus")
    val falloffBonus get() = propertyOrNull("falloffBonus")
    val trackingSpeedBonus get() = propertyOrNull("trackingSpeedBonus")
    val energyNeutralized get() = propertyOrNull("energyNeutralizerAmount")

    @Suppress("UNUSED_PARAMETER")
    fun getOptimalRange(effectType: ModuleOrDroneType.EffectType) = propertyOrNull("maxRange")

    @Suppress("UNUSED_PARAMETER")
    fun getFalloffRange(effectType: ModuleOrDroneType.EffectType) = propertyOrNull("falloff")

    @Suppress("UNUSED_PARAMETER")
    fun getTrackingSpeed(effectType: ModuleOrDroneType.EffectType) = propertyOrNull("trackingSpeed")

    /** Per drone. */
    val energyNeutralizedPerSecond get() = perSecond("energyNeutralizerAmount")
    /**
     * Per drone, like the rates above; for example, 30 shield per 5000 ms cycle gives 6 per
     * second, and a group of 5 launched drones gives 30 in all.
     */
    val shieldHpBoostedPerSecond get() = perSecond("shieldBonus")
    val armorHpRepairedPerSecond get() = perSecond("armorDamageAmount")
    val structureHpRepairedPerSecond get() = perSecond("structureDamageAmount")

    /** Per drone. */
    val ecmStrength: ValueByEnum<SensorType, AttributeProperty<Double>?>
        get() = valueByEnum { propertyOrNull(SENSOR_STRENGTH_BONUS_ATTRIBUTES[it.ordinal]) }

    /** Per drone. */
    val miningInfo: MiningInfo?
        get() = perSecond("miningAmount")?.let { MiningInfo(it * 3600, null) }

    /** The damage of one shot of one drone. */
    val volleyPattern: DamagePattern?
        get() = damagePattern(propertyOrNull("damageMultiplier")?.doubleValue ?: 1.0)

    /** Of all the drones of the group. */
    val totalVolleyDamage: Double?
        get() = volleyPattern?.let { it.totalDamage * size }

    /** Of all the drones of the group. */
    val totalDps: Double?
        get() = totalVolleyDamage?.let { volley -> cycleTime?.let { volley * 1000 / it } }

}


/**
 * An implant plugged into the character.
 */
class Implant internal constructor(fit: Fit, type: ImplantType) : EnableableItem<ImplantType>(fit, type) {

    /**
     * The earliest implant in fit.implants.fitted with the same slot keeps the slot; each later
     * one reports it. For example, with A then B both in slot 3, A gets null and B names A.
     */
    override val illegalFittingReason: String?
        get() = fit.implants.fitted.first { it.type.slot == type.slot }.let {
            // EveItem doesn't override equals, so this compares identity, and two implants of the
            // same type are still told apart.
            if (it != this) "Slot ${type.slot} is already taken by ${it.type.name}" else null
        }

}


/**
 * A booster taken by the character; of its side effects, only the [enabledSideEffects] are applied.
 */
class Booster internal constructor(fit: Fit, type: BoosterType) : EnableableItem<BoosterType>(fit, type) {

    /**
     * Starts empty, so every side effect stays off until ModificationScope.setEnabledSideEffects
     * turns some on.
     */
    var enabledSideEffects: Set<BoosterType.SideEffect> by mutableStateOf(emptySet())
        internal set

    val duration get() = propertyOrNull("boosterDuration")
    val sideEffectChance get() = propertyOrNull("boosterEffectChance1")

    /**
     * Needs the booster enabled and the effect passive, and blocks any effect that is one of the
     * type's side effects but not among the enabled ones; effects that aren't side effects pass.
     */
    override fun isInForce(effect: Effect) =
        super.isInForce(effect) && type.sideEffects.none { (it.effectId == effect.id) && (it !in enabledSideEffects) }

    /**
     * Same rule as for implants: the earliest booster in the list with the slot keeps it.
     */
    override val illegalFittingReason: String?
        get() = fit.boosters.fitted.first { it.type.slot == type.slot }.let {
            if (it != this) "Slot ${type.slot} is already taken by ${it.type.name}" else null
        }

}


/**
 * A subsystem of a strategic cruiser.
 */
class Subsystem internal constructor(fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(fit, type) {

    override fun isInForce(effect: Effect) = effect.category.let { (it == Effect.Category.PASSIVE) || (it == Effect.Category.ONLINE) }

    /**
     * The subsystem type names the one ship type it belongs to, compared by item id.
     */
    override val illegalFittingReason: String?
        get() = if (type.shipId != fit.ship.type.itemId) "Can't be fitted to a ${fit.ship.type.name}" else null

    /**
     * Builds the bonus attribute's name from race, kind and index, and uses property, so a name
     * missing from the data reads as the default 0.
     */
    private fun bonus(kind: String, index: Int): AttributeProperty<Double> {
        val race = with(fit.engine.eveData) {
            // Legion, Tengu and Proteus map to their races; any other ship falls to Minmatar.
            fit.ship.type.run { if (isLegion()) "Amarr" else if (isTengu()) "Caldari" else if (isProteus()) "Gallente" else "Minmatar" }
        }
        // Index 0 has no suffix, and index n has n + 1; for example, a Tengu's offensive bonus at
        // index 2 is subsystemBonusCaldariOffensive3.
        return property("subsystemBonus$race$kind${if (index == 0) "" else (index + 1).toString()}")
    }

    fun coreBonusProperty(index: Int) = bonus("Core", index)
    fun defensiveBonusProperty(index: Int) = bonus("Defensive", index)
    fun offensiveBonusProperty(index: Int) = bonus("Offensive", index)
    fun propulsionBonusProperty(index: Int) = bonus("Propulsion", index)

    val powerOutputPctBonusSelector get() = property("powerOutputBonus")
    val cpuOutputPctBonusSelector get() = property("cpuOutputBonus")
    val powerOutputFlatBonusSelector get() = property("powerOutputAdd")
    val cpuOutputFlatBonusSelector get() = property("cpuOutputAdd")
    val capacitorCapacityFlatBonusSelector get() = property("capacitorCapacityAdd")
    val maxLockedTargetBonusSelector get() = property("maxLockedTargetsBonus")
    val shieldHitpointsFlatBonusSelector get() = property("shieldCapacityAdd")
    val armorHitpointsFlatBonusSelector get() = property("armorHPBonusAdd")
    val structureHitpointsFlatBonusSelector get() = property("structureHPBonusAdd")
    val signatureRadiusPenaltySelector get() = property("signatureRadiusAdd")
    val reductionInArmorPlateMassPenaltySelector get() = property("subsystemMassPenaltyReduction")
    val reductionInFittingNeutsSelector get() = property("subsystemEnergyNeutFittingReduction")
    val reductionInCloakCpuNeedSelector get() = property("cloakingCpuNeedBonus")
    val cloakReactivationDelaySelector get() = property("covertCloakReactivationDelay")
    val cargoCapacityBonusSelector get() = property("cargoCapacityAdd")
    val droneBandwidthBonusSelector get() = property("droneBandwidth")
    val droneCapacityBonusSelector get() = property("droneCapacity")
    val reductionInMediumLauncherFittingSelector get() = property("subsystemMMissileFittingReduction")
    val reductionInMediumEnergyTurretFittingSelector get() = property("subsystemMETFittingReduction")
    val reductionInMediumHybridTurretFittingSelector get() = property("subsystemMHTFittingReduction")
    val reductionInMediumProjectileTurretFittingSelector get() = property("subsystemMPTFittingReduction")
    val reductionInMedRemoteShieldBoosterFittingSelector get() = property("subsystemMRSBFittingReduction")
    val reductionInMedRemoteArmorRepairerFittingSelector get() = property("subsystemMRARFittingReduction")
    val reductionInCommandBurstFittingSelector get() = property("subsystemCommandBurstFittingReduction")
    val remoteArmorRepairerOptimalBonusSelector get() = property("remoteArmorRepairerOptimalBonus")
    val remoteArmorRepairerFalloffBonusSelector get() = property("remoteArmorRepairerFalloffBonus")
    val remoteShieldBoosterFalloffBonusSelector get() = property("remoteShieldBoosterFalloffBonus")
    val commandBurstRangeBonusSelector get() = property("commandBurstRangeBonus")
    val interdictionNullifierDurationBonusSelector get() = property("nullifierDurationBonus")
    val reductionInInterdictionNullifierReactivationDelaySelector get() = property("nullifierReactivationDelayBonus")
    val reductionInInterdictionNullifierMaxTargetingRangePenaltySelector get() = property("nullifierTargetRangePenaltyReduction")
    val inertiaModifierPenaltySelector get() = property("agility")
    val maxTargetingRangeBonusSelector get() = property("maxTargetRangeBonus")

}


/**
 * The tactical mode of a tactical destroyer. Its bonuses are divisors (`...Div`), except for a few ships' modes.
 */
class TacticalMode internal constructor(fit: Fit, type: TacticalModeType) : EveItem<TacticalModeType>(fit, type) {

    /**
     * Only passive and online effects of the mode apply.
     */
    override fun isInForce(effect: Effect) = effect.category.let { (it == Effect.Category.PASSIVE) || (it == Effect.Category.ONLINE) }

    /**
     * These names end with "Div", so a name missing from the game data gives a default of 1, which
     * leaves the divided value unchanged.
     */
    val signatureRadiusBonusDiv get() = property("modeSignatureRadiusPostDiv")
    val trackingBonusDiv get() = property("modeTrackingPostDiv")
    val targetingRangeBonusDiv get() = property("modeMaxTargetRangePostDiv")
    val ewarResistanceBonusDiv get() = property("modeEwarResistancePostDiv")
    val agilityBonusDiv get() = property("modeAgilityPostDiv")
    val microwarpdriveSignaturePenaltyBonusDiv get() = property("modeMWDSigPenaltyPostDiv")
    val armorRepairerDurationBonusDiv get() = property("modeArmorRepDurationPostDiv")
    val microwarpdriveCapacitorBonusDiv get() = property("modeMWDCapPostDiv")
    val remoteRepairAmountDiv get() = property("modeRemoteRepairAmountPostDiv")
    val remoteRepairCapacitorCostDiv get() = property("modeRemoteRepairCapacitorCostPostDiv")
    val shieldRechargeBonusDiv get() = property("modeShieldRechargePostDiv")
    val damageBonusDiv get() = property("modeDamageBonusPostDiv")
    val maxRangeBonusDiv get() = property("modeMaxRangePostDiv")
    val velocityBonusDiv get() = property("modeVelocityPostDiv")
    /**
     * These names don't end with a divisor or multiplier suffix, so a name missing from the game
     * data gives a default of 0.
     */
    val skuaLightMissileVelocityBonus get() = property("modeLightMissileVelocityBonus")
    val skuaRocketVelocityBonus get() = property("modeRocketVelocityBonus")
    val anhingaMissileRoFBonus get() = property("modeMissileRoFBonus")
    val anhingaMissileVelocityBonus get() = property("modeMissileVelocityBonus")
    val anhingaMissileVelocityReduction get() = property("modeMissileVelocityReduction")
    val anhingaMissileFlightTimeBonus get() = property("modeMissileFlightTimeBonus")
    val anhingaMissileFlightTimeReduction get() = property("modeMissileFlightTimeReduction")
    val anhingaMjdReactivationDelayBonus get() = property("modeMJDReactivationDelayBonus")
    val anhingaShipInertiaBonus get() = property("modeInertiaBonus")

    /** The same bonus for each sensor type. */
    val sensorStrengthBonusDiv: ValueByEnum<SensorType, AttributeProperty<Double>>
        get() = valueByEnum { property("modeSensorStrengthPostDiv") }

    /** The same bonus for each damage type, to the shield or (if the mode has no shield bonus) armor resonances. */
    val resonanceBonusDiv: ValueByEnum<DamageType, AttributeProperty<Double>>
        get() = valueByEnum { propertyOrNull("modeShieldResonancePostDiv") ?: property("modeArmorResonancePostDiv") }

}


/**
 * An item in the cargohold; [amount] items of [type].
 */
class CargoItem internal constructor(fit: Fit, type: EveItemType, amount: Int) : EveItem<EveItemType>(fit, type) {

    /**
     * Changed through ModificationScope.setAmount; volume scales with it.
     */
    var amount: Int by mutableIntStateOf(amount)
        internal set

    val name: String
        get() = type.name

    /**
     * The volume of all the items.
     */
    val volume: Double
        get() = type.volume * amount

    /**
     * No effect of a cargo item is ever in force, so cargo never changes the fit's values.
     */
    override fun isInForce(effect: Effect) = false

    /**
     * Each item is checked on its own against the total capacity; for example, 100 items of 5 m3
     * give 500, which fails a 400 m3 cargohold.
     */
    override val illegalFittingReason: String?
        get() = if (volume > fit.cargohold.capacity.total) "Doesn't fit into the cargohold" else null

}


/**
 * An environment (wormhole effects, storms, weather) the fit is in. The multipliers are `null` where the environment
 * doesn't have them.
 */
class Environment internal constructor(fit: Fit, type: EnvironmentType) : EveItem<EnvironmentType>(fit, type) {

    /**
     * Only passive, dungeon and system effects apply; online and active effects of an environment
     * never do.
     */
    override fun isInForce(effect: Effect) = effect.category.let {
        (it == Effect.Category.PASSIVE) || (it == Effect.Category.DUNGEON) || (it == Effect.Category.SYSTEM)
    }

    /**
     * Each of these is null when the environment's type lacks the attribute, so callers can tell
     * an absent modifier from a neutral one.
     */
    val maxVelocityBonus get() = propertyOrNull("maxVelocityBonus")
    val maxVelocityMultiplier get() = propertyOrNull("maxVelocityMultiplier")
    val miningDurationMultiplier get() = propertyOrNull("miningDurationMultiplier")
    val explosionRadiusMultiplier get() = propertyOrNull("aoeCloudSizeMultiplier")
    val missileVelocityMultiplier get() = propertyOrNull("missileVelocityMultiplier")
    val energyWarfareStrengthMultiplier get() = propertyOrNull("energyWarfareStrengthMultiplier")
    val overloadBonusMultiplier get() = propertyOrNull("overloadBonusMultiplier")
    val armorRemoteRepairAmountMultiplier get() = propertyOrNull("armorDamageAmountMultiplierRemote")
    val shieldRemoteBoostAmountMultiplier get() = propertyOrNull("shieldBonusMultiplierRemote")
    val scanProbeStrengthBonus get() = propertyOrNull("scanProbeStrengthBonus")
    val scanResolutionBonus get() = propertyOrNull("scanResolutionBonus")
    val shieldHitpointsBonus get() = propertyOrNull("shieldCapacityBonus")
    val shieldHitpointsMultiplier get() = propertyOrNull("shieldCapacityMultiplier")
    val signatureRadiusMultiplier get() = propertyOrNull("signatureRadiusMultiplier")
    val smallWeaponsDamageMultiplier get() = propertyOrNull("damageMultiplierMultiplier")
    val bombEffectivenessMultiplier get() = propertyOrNull("smartbombDamageMultiplier")
    val smartbombRangeMultiplier get() = propertyOrNull("empFieldRangeMultiplier")
    val stasisWebStrengthMultiplier get() = propertyOrNull("stasisWebStrengthMultiplier")
    val targetPainterEffectivenessMultiplier get() = propertyOrNull("targetPainterStrengthMultiplier")
    val trackingSpeedMultiplier get() = propertyOrNull("trackingSpeedMultiplier")

}
