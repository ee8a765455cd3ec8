package ixlavik.fitting

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.AttributeModifier
import eve.data.AttributeModifier.Domain
import eve.data.AttributeModifier.Function
import eve.data.AttributeModifier.Operation
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.Effect
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.SensorType
import eve.data.types.ChargeType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.fitting.items.BuffsItem
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Character
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.EveItem
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Ship
import ixlavik.fitting.items.Skill
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode
import ixlavik.fitting.items.WarfareBuffs
import ixlavik.fitting.items.cycleTime
import ixlavik.fitting.items.perSecond
import kotlin.math.ln
import kotlin.math.sqrt


/**
 * A fit: a ship with its modules, drones, implants etc., flown by a character with the skill levels given by
 * [skillLevels], and what it computes. Fits are compared by identity.
 */
class Fit internal constructor(val engine: FittingEngine, shipType: ShipType, internal val skillLevels: (SkillType) -> Int) {

    val ship = Ship(this, shipType)

    val character = Character(this)

    internal val skills = engine.eveData.skillTypes.mapNotNull { type -> skillLevels(type).takeIf { it > 0 }?.let { Skill(this, type, it) } }

    val modules = Modules()

    val drones = Drones()

    val implants = Implants()

    val boosters = Boosters()

    val cargohold = Cargohold()

    /**
     * The subsystems, by kind; `null` if the ship doesn't use subsystems.
     */
    var subsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem?>? by mutableStateOf(
        if (shipType.usesSubsystems) valueByEnum { null } else null
    )
        internal set

    var tacticalMode: TacticalMode? by mutableStateOf(null)
        internal set

    var environments: List<Environment> by mutableStateOf(emptyList())
        internal set

    val remoteEffects = RemoteEffects()

    /**
     * The buffs of the command bursts in the fit and in the fits with command effects on it.
     */
    val warfareBuffs = WarfareBuffs(this)

    val fitting = Fitting()

    val defenses = Defenses(ship)

    val capacitor = Capacitor()

    val targeting = Targeting()

    val propulsion = Propulsion()

    val firepower = Firepower()

    val electronicWarfare = ElectronicWarfare()

    val incomingDamage = IncomingDamage()

    internal val charges: List<Charge>
        get() = modules.all.mapNotNull { it.loadedCharge }

    private val subsystems: List<Subsystem>
        get() = subsystemByKind?.values.orEmpty().filterNotNull()

    private val items: List<EveItem<*>>
        get() = listOf(ship, character) + skills + implants.fitted + boosters.fitted + modules.all + charges +
                drones.all + subsystems + listOfNotNull(tacticalMode) + environments


    // Modifiers

    private var modifiersVersion = -1L
    private var cachedModifiers = Modifiers(emptyMap())

    internal val modifiers: Modifiers
        get() {
            if (modifiersVersion != engine.version) {
                modifiersVersion = engine.version
                cachedModifiers = Modifiers(emptyMap())  // While building
                cachedModifiers = buildModifiers()
            }
            return cachedModifiers
        }

    /**
     * The effects the item (of this fit, of a fit with a remote effect on it, or its warfare buffs) applies to the
     * properties of this fit's items, by property.
     */
    fun appliedEffects(item: EveItem<*>): Map<AttributeProperty<*>, List<AppliedEffect>> = modifiers.appliedBy(item)

    /**
     * The items of the fit that [modifier] of an effect of [source] modifies; [target] is the fit projected on.
     */
    private fun targetsOf(source: EveItem<*>, modifier: AttributeModifier, target: Fit): List<EveItem<*>> {
        val fit = source.fit
        val domain = when (modifier.domain) {
            Domain.SELF -> source
            Domain.SHIP -> fit.ship
            Domain.CHARACTER -> fit.character
            Domain.OTHER -> (source as? Module)?.loadedCharge ?: (source as? Charge)?.module
            Domain.TARGET -> target.ship
        } ?: return emptyList()
        val domainFit = domain.fit
        val located = when (domain) {
            is Ship -> domainFit.modules.all + domainFit.charges
            is Character -> domainFit.skills + domainFit.implants.fitted + domainFit.boosters.fitted
            else -> emptyList()
        }
        return when (modifier.function) {
            Function.ITEM -> listOf(domain)
            Function.LOCATION -> located
            Function.LOCATION_GROUP -> located.filter { it.type.groupId == modifier.groupId }
            Function.LOCATION_REQUIRED_SKILL -> located.filter { it.type.isSkillRequired(modifier.skillTypeId!!) }
            Function.OWNER_REQUIRED_SKILL -> (domainFit.modules.all + domainFit.charges + domainFit.drones.all)
                .filter { it.type.isSkillRequired(modifier.skillTypeId!!) }
        }
    }

    private fun buildModifiers(): Modifiers {
        val map = HashMap<AttributeProperty<*>, MutableList<Application>>()
        val attributes = engine.eveData.attributes
        fun add(target: EveItem<*>, attributeName: String, app: Application) {
            map.getOrPut(target.property(attributeName)) { mutableListOf() }.add(app)
        }
        fun apply(source: EveItem<*>, modifier: AttributeModifier, targetFit: Fit, factor: (EveItem<*>) -> Double) {
            val modifying = source.property(attributes[modifier.modifyingAttributeId])
            val op = modifier.operation
            val penalized = op.isPenalizable && (source is Module || source is Charge || source is DroneGroup || source is BuffsItem)
            for (target in targetsOf(source, modifier, targetFit)) {
                val value = { scaled(op, modifying.doubleValue, factor(target)) }
                add(target, attributes[modifier.modifiedAttributeId].name, Application(source, op, penalized, value))
            }
        }

        // The fit's own items
        for (item in items) {
            for (effect in item.effects) {
                if (!item.isInForce(effect)) continue
                for (modifier in effect.modifiers) {
                    if (modifier.domain != Domain.TARGET) apply(item, modifier, this) { 1.0 }
                }
            }
        }

        // Projected by other fits
        for ((effect, sourceItem, count) in projectedEffects()) {
            val offensive = effect.isOffensive
            for (modifier in effect.modifiers.filter { it.domain == Domain.TARGET }) {
                val resistance = resistanceAttribute(attributes[modifier.modifiedAttributeId].name, offensive)
                repeat(count) {
                    apply(sourceItem, modifier, this) { target ->
                        if (target is Ship) target.value(resistance) else if (offensive) ship.value("weaponDisruptionResistance") else 1.0
                    }
                }
            }
        }

        // Warfare buffs
        for ((buff, property) in warfareBuffs.properties) {
            val contributions = warfareBuffs.contributions(buff).ifEmpty { continue }
            for ((source, value) in contributions) {
                map.getOrPut(property) { mutableListOf() }.add(Application(source, Operation.POST_ASSIGN, false) { value.doubleValue })
            }
            val buffItem = warfareBuffs.item
            for (attribute in buff.shipAttributes) {
                add(ship, attribute, Application(buffItem, Operation.ADD_PERCENT, true) {
                    if (buff.reduces) -property.doubleValue else property.doubleValue
                })
            }
        }

        return Modifiers(map)
    }

    /**
     * The projected effects of the active modules and drones of the enabled friendly and hostile remote effects on
     * this fit, with the item and the number of times it applies (the drones in a group).
     */
    internal fun projectedEffects(): List<Triple<Effect, EveItem<*>, Int>> {
        fun List<RemoteEffect>.effects(offensive: Boolean) = filter { it.enabled.value }.flatMap { remote ->
            val sources = remote.source.modules.all.filter { it.state >= Module.State.ACTIVE }.map { it to 1 } +
                    remote.source.drones.all.filter { it.active }.map { it to it.size }
            sources.flatMap { (item, count) ->
                item.effects.filter { it.isProjected && (if (offensive) it.isOffensive else it.isAssistive) }
                    .map { Triple(it, item, count) }
            }
        }
        val auxiliary = listOfNotNull(remoteEffects.auxiliaryEffect)
        return (remoteEffects.hostile.allExcludingAuxiliary + auxiliary).effects(true) +
                (remoteEffects.friendly.allExcludingAuxiliary + auxiliary).effects(false)
    }

    /**
     * The items projecting effects that use [attribute] (such as remote repairers or energy neutralizers) on this
     * fit, with the number of times each applies.
     */
    internal fun projectingItems(attribute: String, offensive: Boolean): List<Pair<EveItem<*>, Int>> =
        projectedEffects().filter { it.first.isOffensive == offensive }
            .map { it.second to it.third }.distinct()
            .filter { it.first.propertyOrNull(attribute) != null }


    // The parts of the fit

    inner class Modules internal constructor() {

        internal var racks: ValueByEnum<ModuleSlotType, List<Module?>> by mutableStateOf(valueByEnum { emptyList() })

        val all: List<Module>
            get() = racks.values.flatMap { it.filterNotNull() }

        /**
         * The modules in the slots of the rack (`null` for empty slots), as many as the ship has slots (or more, if
         * modules are fitted past them).
         */
        fun slotsInRack(type: ModuleSlotType): List<Module?> {
            val rack = racks[type]
            return List(maxOf(rack.size, fitting.slots[type].total.toInt())) { rack.getOrNull(it) }
        }

        fun inSlot(slot: ModuleSlot): Module? = racks[slot.type].getOrNull(slot.index)

    }

    inner class Drones internal constructor() {

        var all: List<DroneGroup> by mutableStateOf(emptyList())
            internal set

        val bandwidth = Resource(ship.property("droneBandwidth")) { all.sumOf { it.type.bandwidthUsed * it.activeCount } }

        val capacity = Resource(ship.property("droneCapacity")) { all.sumOf { it.type.volume * it.size } }

        val activeCount = Resource(character.property("maxActiveDrones")) { all.sumOf { it.activeCount }.toDouble() }

        val controlRange get() = character.property("droneControlDistance")

    }

    inner class Implants internal constructor() {

        var fitted: List<Implant> by mutableStateOf(emptyList())
            internal set

    }

    inner class Boosters internal constructor() {

        var fitted: List<Booster> by mutableStateOf(emptyList())
            internal set

    }

    inner class Cargohold internal constructor() {

        var contents: List<CargoItem> by mutableStateOf(emptyList())
            internal set

        val capacity = Resource(ship.property("capacity")) { contents.sumOf { it.volume } }

    }

    inner class Fitting internal constructor() {

        private fun onlineSum(attribute: String, modules: List<Module> = this@Fit.modules.all) =
            modules.filter { it.state >= Module.State.ONLINE }.sumOf { it.value(attribute) }

        val cpu = Resource(ship.property("cpuOutput")) { onlineSum("cpu") }

        val power = Resource(ship.property("powerOutput")) { onlineSum("power") }

        val calibration = Resource(ship.property("upgradeCapacity")) { modules.all.sumOf { it.value("upgradeCost") } }

        /**
         * The slots of each rack (the ship's, with the subsystems' additions applied by their effects).
         */
        val slots: ValueByEnum<ModuleSlotType, Resource> = valueByEnum { slotType ->
            val attribute = when (slotType) {
                ModuleSlotType.HIGH -> "hiSlots"
                ModuleSlotType.MEDIUM -> "medSlots"
                ModuleSlotType.LOW -> "lowSlots"
                ModuleSlotType.RIG -> "rigSlots"
            }
            Resource(ship.property(attribute)) {
                modules.racks[slotType].count { it != null }.toDouble()
            }
        }

        val turretHardpoints = Resource(ship.property("turretSlotsLeft")) {
            modules.all.count { engine.isTurret(it) }.toDouble()
        }

        val launcherHardpoints = Resource(ship.property("launcherSlotsLeft")) {
            modules.all.count { engine.isLauncher(it) }.toDouble()
        }

    }

    /**
     * The capacitor; amounts in GJ, times in milliseconds, rates per second.
     */
    inner class Capacitor internal constructor() {

        val capacity get() = ship.property("capacitorCapacity")

        val rechargeTime get() = ship.property("rechargeRate")

        val peakRechargeRate: Double
            get() = maxRechargeRate(capacity.doubleValue, rechargeTime.doubleValue)

        private val activeModules
            get() = modules.all.filter { it.state >= Module.State.ACTIVE }

        /**
         * The capacitor used by active modules, and drained by hostile energy neutralizers, per second.
         */
        val drain: Double
            get() = activeModules.sumOf { it.perSecond("capacitorNeed") ?: 0.0 } +
                    projectingItems("energyNeutralizerAmount", true).sumOf { (item, count) ->
                        (item.perSecond("energyNeutralizerAmount") ?: 0.0) * count * electronicWarfare.energyNeutralizationResistance.doubleValue
                    }

        /**
         * The capacitor given by active capacitor boosters and friendly energy transfers, per second.
         */
        val gain: Double
            get() = activeModules.sumOf { module ->
                module.loadedCharge?.propertyOrNull("capacitorBonus")?.let { bonus -> module.cycleTime?.let { bonus.doubleValue * 1000 / it } } ?: 0.0
            } +
                    projectingItems("powerTransferAmount", false).sumOf { (item, count) -> (item.perSecond("powerTransferAmount") ?: 0.0) * count }

        val stability: CapacitorStability
            get() {
                val capacity = capacity.doubleValue
                val rechargeTime = rechargeTime.doubleValue
                val gain = gain
                val drain = drain
                val net = drain - gain
                if (net <= 0) return CapacitorStability.Stable(gain, drain, 1.0)
                val discriminant = 1 - 0.4 * net * rechargeTime / 1000 / capacity
                if (discriminant >= 0) return CapacitorStability.Stable(gain, drain, ((1 + sqrt(discriminant)) / 2).let { it * it })
                return CapacitorStability.Unstable(gain, drain, amounts().take(24 * 3600 * 10).count() * 0.1)
            }

        /**
         * The amounts of the capacitor every 0.1 seconds, starting full, with the average drain and gain, while it
         * holds any.
         */
        fun amounts(): Sequence<Double> {
            val capacity = capacity.doubleValue
            val rechargeTime = rechargeTime.doubleValue
            val net = drain - gain
            return generateSequence(capacity) { amount ->
                (amount + rechargeRate(amount, capacity, rechargeTime) * 0.1 - net * 0.1).takeIf { it > 0 }
            }
        }

    }

    inner class Targeting internal constructor() {

        val targetingRange get() = ship.property("maxTargetRange")

        val scanResolution get() = ship.property("scanResolution")

        val maxLockedTargets get() = ship.maxLockedTargets

        val sensors = Sensors()

        /**
         * The time, in seconds, to lock a target with the signature radius.
         */
        fun lockTime(signatureRadius: Double): Double = lockTime(scanResolution.doubleValue, signatureRadius)

        inner class Sensors internal constructor() {

            private val strengths: ValueByEnum<SensorType, AttributeProperty<Double>>
                get() = valueByEnum { ship.property("scan${it.displayName}Strength") }

            val type: SensorType
                get() = SensorType.entries.maxBy { strengths[it].doubleValue }

            val strength: AttributeProperty<Double>
                get() = strengths[type]

        }

    }

    inner class Propulsion internal constructor() {

        /**
         * The ship's max velocity without the boost of propulsion modules.
         */
        val baseMaxVelocity get() = ship.property("maxVelocity")

        val inertiaModifier get() = ship.property("agility")

        val mass get() = ship.property("mass")

        val speedLimit get() = ship.property("speedLimit")

        /**
         * The max velocity, with the boost of an active propulsion module.
         */
        val maxVelocity: Double
            get() {
                val propulsionModule = modules.all.firstOrNull {
                    (it.state >= Module.State.ACTIVE) && (it.propertyOrNull("speedBoostFactor") != null)
                }
                val boost = propulsionModule?.let {
                    it.value("speedFactor") / 100 * it.value("speedBoostFactor") / mass.doubleValue
                } ?: 0.0
                return baseMaxVelocity.doubleValue * (1 + boost)
            }

        /**
         * The warp speed, in AU per second.
         */
        val warpSpeed: Double
            get() = ship.warpSpeed.doubleValue * ship.value("baseWarpSpeed")

        /**
         * The time, in seconds, to align for warp.
         */
        val alignTime: Double
            get() = -ln(0.25) * inertiaModifier.doubleValue * mass.doubleValue / 1_000_000

    }

    inner class Firepower internal constructor() {

        private val weapons
            get() = modules.all.filter { it.state >= Module.State.ACTIVE }.mapNotNull { module ->
                module.volleyPattern?.let { volley -> module.cycleTime?.let { volley to it } }
            }

        /**
         * The damage per second of the active weapons and drones, by type.
         */
        val dpsPattern: DamagePattern
            get() {
                val patterns = weapons.map { (volley, rateOfFire) -> volley.times(1000 / rateOfFire) } +
                        drones.all.filter { it.active }.mapNotNull { group ->
                            group.cycleTime?.let { group.volleyPattern?.times(group.size * 1000 / it) }
                        }
                return DamagePattern(DamageType.entries.map { type -> patterns.sumOf { it[type] } })
            }

        val dps: Double
            get() = dpsPattern.totalDamage

        val volleyDamage: Double
            get() = weapons.sumOf { it.first.totalDamage } + drones.all.sumOf { if (it.active) it.totalVolleyDamage ?: 0.0 else 0.0 }

    }

    /**
     * The fit's resistances to electronic warfare, as multipliers of its strength (1 = no resistance).
     */
    inner class ElectronicWarfare internal constructor() {

        val ecmResistance get() = ship.property("ECMResistance")
        val energyNeutralizationResistance get() = ship.property("energyWarfareResistance")
        val weaponDisruptionResistance get() = ship.property("weaponDisruptionResistance")
        val sensorDampenerResistance get() = ship.property("sensorDampenerResistance")
        val targetPainterResistance get() = ship.property("targetPainterResistance")
        val stasisWebifierResistance get() = ship.property("stasisWebifierResistance")

    }

    /**
     * The damage the fit is expected to receive, which its effective hitpoints are computed against.
     */
    inner class IncomingDamage internal constructor() {

        var effects: List<DamageEffect> by mutableStateOf(emptyList())
            internal set

        /**
         * The sum of the effects' damage (per second, for fits); no damage if there are no effects.
         */
        val pattern: DamagePattern
            get() {
                val patterns = effects.mapNotNull {
                    when (it) {
                        is DamageEffect.ExactType -> DamagePattern(DamageType.entries.map { type -> if (type == it.damageType) 1.0 else 0.0 })
                        is DamageEffect.Ammo -> it.chargeType.damagePattern
                        is DamageEffect.Drone -> it.droneGroup.volleyPattern?.times(it.droneGroup.size.toDouble())
                        is DamageEffect.Fit -> it.source.firepower.dpsPattern
                    }
                }
                return DamagePattern(DamageType.entries.map { type -> patterns.sumOf { it[type] } })
            }

    }

    override fun toString() = "Fit(${ship.type.name})"

}


/**
 * An amount the fit has ([total]) and uses ([used]), such as CPU, slots or drone bandwidth.
 */
class Resource internal constructor(
    val totalProperty: AttributeProperty<Double>,
    private val usedBy: () -> Double,
) {

    val total: Double
        get() = totalProperty.doubleValue

    val used: Double
        get() = usedBy()

    val available: Double
        get() = total - used

    /**
     * The "used/total" text, and whether the use is within the total.
     */
    fun resourceUseText(formatter: (Double, withUnits: Boolean) -> String): Pair<String, Boolean> =
        "${formatter(used, false)}/${formatter(total, true)}" to (used <= total)

}


/**
 * Whether the capacitor is stable (and at which fraction of its capacity), or how long (in seconds) it lasts;
 * [capGain] and [capDrain] are the capacitor given and used per second.
 */
sealed class CapacitorStability(val capGain: Double, val capDrain: Double) {

    class Stable(capGain: Double, capDrain: Double, val minCapacityRelative: Double) : CapacitorStability(capGain, capDrain)

    class Unstable(capGain: Double, capDrain: Double, val timeUntilDepleted: Double) : CapacitorStability(capGain, capDrain)

}


/**
 * An effect of another fit ([source]) on a fit ([target]): command, friendly or hostile.
 */
class RemoteEffect internal constructor(val source: Fit, val target: Fit) {

    internal val enabled = mutableStateOf(true)

    val enabledState: State<Boolean>
        get() = enabled

}


/**
 * The effects of other fits on a fit.
 */
class RemoteEffects internal constructor() {

    val command = Group()

    val friendly = Group()

    val hostile = Group()

    /**
     * The effect of the fit holding the modules and drones projected on the fit by no fit (hostile or friendly by
     * their effects); null until one is added.
     */
    var auxiliaryEffect: RemoteEffect? by mutableStateOf(null)
        internal set

    internal val groups
        get() = listOf(command, friendly, hostile)

    class Group internal constructor() {

        /**
         * The effects of other fits.
         */
        var allExcludingAuxiliary: List<RemoteEffect> by mutableStateOf(emptyList())
            internal set

    }

}


/**
 * Something that deals damage to a fit, which its [Fit.incomingDamage] is made of.
 */
sealed class DamageEffect {

    class ExactType(val damageType: DamageType) : DamageEffect()

    class Ammo(val chargeType: ChargeType) : DamageEffect()

    class Drone(val droneGroup: DroneGroup) : DamageEffect()

    class Fit(val source: ixlavik.fitting.Fit) : DamageEffect()

}


/**
 * The cycles a spooling module has run.
 */
data class SpoolupCycles(val count: Double)


/**
 * The cycles a resistance-adapting module has run.
 */
data class AdaptationCycles(val count: Int)


private fun DamagePattern.times(factor: Double) = DamagePattern(damageByTypeOrdinal.map { it * factor })


/**
 * The modifying value of [op], with the strength of the effect multiplied by [factor] (a resistance).
 */
private fun scaled(op: Operation, value: Double, factor: Double) = if (factor == 1.0) value else when (op) {
    Operation.MOD_ADD, Operation.MOD_SUBTRACT, Operation.ADD_PERCENT -> value * factor
    Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> 1 + (value - 1) * factor
    Operation.PRE_DIVIDE, Operation.POST_DIVIDE -> 1 / (1 + (1 / value - 1) * factor)
    else -> value
}


/**
 * The target's attribute that multiplies the strength of a projected effect on [attribute] of its ship.
 */
private fun resistanceAttribute(attribute: String, offensive: Boolean) = if (!offensive) "remoteAssistanceImpedance" else when (attribute) {
    "maxVelocity" -> "stasisWebifierResistance"
    "signatureRadius" -> "targetPainterResistance"
    "maxTargetRange", "scanResolution" -> "sensorDampenerResistance"
    "capacitorCapacity" -> "energyWarfareResistance"
    else -> "weaponDisruptionResistance"
}
