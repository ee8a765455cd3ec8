package ixlavik.fitting

import androidx.compose.runtime.mutableIntStateOf
import eve.data.Attribute
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isTurret
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import eve.data.utils.valueByEnum
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext


/**
 * Holds fits and computes their values. Fits are changed only inside [modify], which runs in [coroutineContext];
 * the values are computed when read, and reading them in a composable recomposes it after the next modification.
 *
 * With [validateFits], fitting a module into a slot the ship doesn't have, or one already taken, fails.
 */
class FittingEngine(
    val eveData: EveData,
    private val validateFits: Boolean = true,
    private val coroutineContext: CoroutineContext,
) {

    /**
     * Incremented by each modification; the computed values are cached for a version.
     */
    @Volatile
    internal var version = 0L
        private set

    /**
     * The snapshot state the computed values' reads register with.
     */
    internal val versionState = mutableIntStateOf(0)

    private val mutex = Mutex()

    private val fits = mutableListOf<Fit>()

    private val attributesByName = eveData.attributes.associateBy { it.name }

    private val missingAttributes = ConcurrentHashMap<String, Attribute>()

    /**
     * The attribute with the name; for names the game data doesn't have, an attribute that no item type has, of
     * default value 1 for multipliers and divisors (resistances, impedances) and 0 for the rest.
     */
    internal fun attribute(name: String): Attribute = attributesByName[name] ?: missingAttributes.computeIfAbsent(name) {
        val isMultiplier = listOf("Resistance", "Impedance", "Multiplier", "Div").any { name.endsWith(it) }
        Attribute(-1 - missingAttributes.size, name, if (isMultiplier) 1.0 else 0.0, isStackable = true, highIsGood = true)
    }

    internal fun isTurret(module: Module) = eveData.isTurret(module.type)

    internal fun isLauncher(module: Module) = eveData.isMissileLauncher(module.type)

    /**
     * Runs [block], which changes fits, and makes their values be computed anew. When [silent], composables that
     * read values are not told of the change (values read afterwards are computed anew nonetheless).
     */
    suspend fun <T> modify(silent: Boolean = false, block: ModificationScope.() -> T): T = withContext(coroutineContext) {
        mutex.withLock {
            try {
                ModificationScope().block()
            } finally {
                version += 1
                if (!silent) versionState.intValue += 1
            }
        }
    }


    /**
     * The changes that can be made to fits.
     */
    inner class ModificationScope internal constructor() {

        /**
         * Adds a fit of the ship, whose character has the skill levels [skillLevels] gives for each skill.
         */
        fun newFit(shipType: ShipType, skillLevels: (SkillType) -> Int = { 5 }): Fit {
            val fit = Fit(this@FittingEngine, shipType, skillLevels)
            if (shipType.hasTacticalModes)
                fit.tacticalMode = TacticalMode(fit, eveData.tacticalModeTypes(shipType).values.first())
            fits.add(fit)
            return fit
        }

        /**
         * Removes the fit, with the remote effects between it and other fits.
         */
        fun remove(fit: Fit) {
            fits.remove(fit)
            for (other in fits) {
                for (group in other.remoteEffects.groups)
                    group.allExcludingAuxiliary = group.allExcludingAuxiliary.filter { it.source != fit }
            }
        }

        fun fitModule(fit: Fit, type: ModuleType, slotIndex: Int): Module {
            val rack = fit.modules.racks[type.slotType]
            if (validateFits) {
                require(slotIndex < fit.fitting.slots[type.slotType].total) { "No ${type.slotType} slot $slotIndex in $fit" }
                require(rack.getOrNull(slotIndex) == null) { "${type.slotType} slot $slotIndex of $fit is taken" }
            }
            val module = Module(fit, type, slotIndex)
            fit.modules.racks = valueByEnum { slotType ->
                if (slotType != type.slotType) fit.modules.racks[slotType]
                else List(maxOf(rack.size, slotIndex + 1)) { if (it == slotIndex) module else rack.getOrNull(it) }
            }
            return module
        }

        fun removeModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int) {
            fit.modules.racks = valueByEnum { type ->
                fit.modules.racks[type].let { rack -> if (type != slotType) rack else rack.mapIndexed { i, m -> if (i == slotIndex) null else m } }
            }
        }

        fun setState(module: Module, state: Module.State) {
            module.state = state
        }

        /**
         * Loads the charge into the module; `null` unloads it.
         */
        fun setCharge(module: Module, charge: ChargeType?) {
            if (charge != null) require(module.type.canLoadCharge(charge)) { "${module.type.name} can't load ${charge.name}" }
            module.loadedCharge = charge?.let { Charge(module.fit, it, module) }
        }

        fun setSubsystem(fit: Fit, type: SubsystemType) {
            val subsystems = fit.subsystemByKind ?: throw IllegalArgumentException("$fit doesn't use subsystems")
            fit.subsystemByKind = valueByEnum { if (it == type.kind) Subsystem(fit, type) else subsystems[it] }
        }

        fun setTacticalMode(fit: Fit, type: TacticalModeType) {
            fit.tacticalMode = TacticalMode(fit, type)
        }

        fun Fit.addDroneGroup(type: DroneType, size: Int, index: Int = drones.all.size): DroneGroup =
            DroneGroup(this, type, size).also { drones.all = drones.all.toMutableList().apply { add(index, it) } }

        fun removeDroneGroup(fit: Fit, droneGroup: DroneGroup) {
            fit.drones.all -= droneGroup
        }

        fun setSize(droneGroup: DroneGroup, size: Int) {
            droneGroup.size = size
        }

        fun setActive(droneGroup: DroneGroup, active: Boolean) {
            droneGroup.active = active
        }

        fun fitImplant(fit: Fit, type: ImplantType, index: Int = fit.implants.fitted.size): Implant =
            Implant(fit, type).also { fit.implants.fitted = fit.implants.fitted.toMutableList().apply { add(index, it) } }

        fun removeImplant(fit: Fit, implant: Implant) {
            fit.implants.fitted -= implant
        }

        fun fitBooster(fit: Fit, type: BoosterType, index: Int = fit.boosters.fitted.size): Booster =
            Booster(fit, type).also { fit.boosters.fitted = fit.boosters.fitted.toMutableList().apply { add(index, it) } }

        fun removeBooster(fit: Fit, booster: Booster) {
            fit.boosters.fitted -= booster
        }

        fun setEnabled(implant: Implant, enabled: Boolean) {
            implant.enabled = enabled
        }

        fun setEnabled(booster: Booster, enabled: Boolean) {
            booster.enabled = enabled
        }

        fun setEnabledSideEffects(booster: Booster, sideEffects: Set<BoosterType.SideEffect>) {
            booster.enabledSideEffects = sideEffects
        }

        fun setEnabled(effect: RemoteEffect, enabled: Boolean) {
            effect.enabled.value = enabled
        }

        fun addCargoItem(fit: Fit, type: EveItemType, amount: Int, slotIndex: Int = fit.cargohold.contents.size): CargoItem =
            CargoItem(fit, type, amount).also { fit.cargohold.contents = fit.cargohold.contents.toMutableList().apply { add(slotIndex, it) } }

        fun removeCargoItem(fit: Fit, item: CargoItem) {
            fit.cargohold.contents -= item
        }

        fun setAmount(item: CargoItem, amount: Int) {
            item.amount = amount
        }

        fun moveTo(item: CargoItem, newIndex: Int) {
            val cargohold = item.fit.cargohold
            cargohold.contents = (cargohold.contents - item).toMutableList().apply { add(newIndex, item) }
        }

        fun Fit.addEnvironment(type: EnvironmentType, index: Int = environments.size): Environment =
            Environment(this, type).also { environments = environments.toMutableList().apply { add(index, it) } }

        fun removeEnvironment(fit: Fit, environment: Environment) {
            fit.environments -= environment
        }

        fun setIncomingDamage(fit: Fit, effects: List<DamageEffect>) {
            fit.incomingDamage.effects = effects
        }

        private fun RemoteEffects.Group.add(target: Fit, source: Fit, index: Int) =
            RemoteEffect(source, target).also { allExcludingAuxiliary = allExcludingAuxiliary.toMutableList().apply { add(index, it) } }

        private fun RemoteEffects.Group.remove(effect: RemoteEffect) {
            allExcludingAuxiliary -= effect
        }

        fun addCommandEffect(target: Fit, source: Fit, index: Int = target.remoteEffects.command.allExcludingAuxiliary.size) =
            target.remoteEffects.command.add(target, source, index)

        fun addFriendlyEffect(target: Fit, source: Fit, index: Int = target.remoteEffects.friendly.allExcludingAuxiliary.size) =
            target.remoteEffects.friendly.add(target, source, index)

        fun addHostileEffect(target: Fit, source: Fit, index: Int = target.remoteEffects.hostile.allExcludingAuxiliary.size) =
            target.remoteEffects.hostile.add(target, source, index)

        fun removeCommandEffect(fit: Fit, effect: RemoteEffect) = fit.remoteEffects.command.remove(effect)

        fun removeFriendlyEffect(fit: Fit, effect: RemoteEffect) = fit.remoteEffects.friendly.remove(effect)

        fun removeHostileEffect(fit: Fit, effect: RemoteEffect) = fit.remoteEffects.hostile.remove(effect)

        /**
         * The fit holding the modules and drones projected on [fit] by no fit (its [RemoteEffects.auxiliaryEffect]'s
         * source), made on first use.
         */
        fun auxiliaryFitOf(fit: Fit): Fit = fit.remoteEffects.auxiliaryEffect?.source
            ?: Fit(this@FittingEngine, fit.ship.type, fit.skillLevels).also { fit.remoteEffects.auxiliaryEffect = RemoteEffect(it, fit) }

    }

}
