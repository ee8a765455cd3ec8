package ixlavik.optimizer

import eve.data.AttributeModifier
import eve.data.EveData
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.types.ModuleType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.EveItemPrices
import ixlavik.chargesPrice
import ixlavik.fitting.Fit
import ixlavik.priceInfo

/**
 * Searches for a better fit; [bestFitAndScore] and [progress] (0 to 1) are observable while [optimize] runs.
 */
interface FitOptimizer {

    val progress: Float

    val bestFitAndScore: Pair<Fit, Double>?

    /**
     * Forgets the best fit found.
     */
    suspend fun reset()

    suspend fun optimize(fit: Fit, optConfig: OptimizationConfig, saConfig: SimulatedAnnealingConfig)
}

/**
 * Scores a fit; a higher score is better.
 */
fun interface ScoreFunction {

    fun eval(fit: Fit): Double

    operator fun invoke(fit: Fit) = eval(fit)
}

/**
 * How the optimizer may change a slot: fit any module in it (or empty it), or replace its module with a variation.
 */
enum class AllowedSlotChange {
    AnyModule,
    VariationModule
}

/**
 * What the optimizer maximizes ([score]), the slots it may change and how ([allowedSlotChanges]), the module types
 * it may fit in each kind of slot ([fittableModuleSetsBySlot]), and the prices with the limit of the fit's price
 * ([pricesAndLimit]; null for no limit).
 */
class OptimizationConfig(
    val score: ScoreFunction,
    val allowedSlotChanges: List<Pair<ModuleSlot, AllowedSlotChange>>,
    val fittableModuleSetsBySlot: ValueByEnum<ModuleSlotType, Set<ModuleType>>,
    val pricesAndLimit: Pair<EveItemPrices, Double>?,
) {

    val fittableNewModulesBySlotType: ValueByEnum<ModuleSlotType, List<ModuleType>> =
        valueByEnum { fittableModuleSetsBySlot[it].toList() }

    /**
     * The price of what the optimizer changes: the modules, with their charges.
     */
    fun variableCost(prices: EveItemPrices, fit: Fit) = (prices.priceInfo(fit.modules) + prices.chargesPrice(fit.modules)).price

    /**
     * This config for [fit]: only the module types its ship can fit, only the slots where a move can be made, and the
     * price limit less the price of what the optimizer doesn't change.
     */
    fun reduceToFit(fit: Fit): OptimizationConfig {
        val eveData = fit.engine.eveData
        val moduleSets = valueByEnum<ModuleSlotType, Set<ModuleType>> { slotType ->
            fittableModuleSetsBySlot[slotType].filterTo(mutableSetOf(), fit.ship::canFit)
        }
        val slotChanges = allowedSlotChanges.filter { (slot, change) ->
            val module = fit.modules.inSlot(slot)
            if ((module != null) && (change == AllowedSlotChange.VariationModule))
                eveData.moduleTypesByVariationParentTypeId(module.type.variationParentTypeId).any { it in moduleSets[slot.type] }
            else
                (module != null) || moduleSets[slot.type].isNotEmpty()
        }
        val reducedPricesAndLimit = pricesAndLimit?.let { (prices, limit) ->
            val fixedCost = prices.priceInfo(fit.ship) + prices.priceInfo(fit.subsystemByKind?.values.orEmpty()) +
                    prices.priceInfo(fit.drones) + prices.priceInfo(fit.implants) + prices.priceInfo(fit.boosters) +
                    prices.priceInfo(fit.cargohold)
            prices to (limit - fixedCost.price)
        }
        return OptimizationConfig(score, slotChanges, moduleSets, reducedPricesAndLimit)
    }
}

/**
 * The schedule of the simulated annealing: the temperature starts at [initialTemp] and is multiplied by
 * [coolingRate] (below 1) after each [iterationsPerTemp] moves, until it reaches [finalTemp].
 */
class SimulatedAnnealingConfig(
    val initialTemp: Double,
    val finalTemp: Double,
    val coolingRate: Double,
    val iterationsPerTemp: Int,
    val concurrentExecutions: Int,
)

private val ShieldResonances =
    listOf("shieldEmDamageResonance", "shieldThermalDamageResonance", "shieldKineticDamageResonance", "shieldExplosiveDamageResonance")

private val ArmorResonances =
    listOf("armorEmDamageResonance", "armorThermalDamageResonance", "armorKineticDamageResonance", "armorExplosiveDamageResonance")

private val HullResonances =
    listOf("emDamageResonance", "thermalDamageResonance", "kineticDamageResonance", "explosiveDamageResonance")

/**
 * Whether an effect of the module modifies one of the ship's attributes with the [names].
 */
context(eveData: EveData)
private fun ModuleType.modifiesShipAttribute(names: Collection<String>) = effectReferences.any { effectId ->
    eveData.effects[effectId].modifiers.any {
        (it.domain == AttributeModifier.Domain.SHIP) && (eveData.attributes[it.modifiedAttributeId].name in names)
    }
}

context(eveData: EveData)
fun canImproveShieldResists(moduleType: ModuleType) = moduleType.modifiesShipAttribute(ShieldResonances)

context(eveData: EveData)
fun canImproveArmorResists(moduleType: ModuleType) = moduleType.modifiesShipAttribute(ArmorResonances)

context(eveData: EveData)
fun canImproveShieldEhp(moduleType: ModuleType) = moduleType.modifiesShipAttribute(ShieldResonances + "shieldCapacity")

context(eveData: EveData)
fun canImproveArmorEhp(moduleType: ModuleType) = moduleType.modifiesShipAttribute(ArmorResonances + "armorHP")

context(eveData: EveData)
fun canImproveEhp(moduleType: ModuleType) =
    canImproveShieldEhp(moduleType) || canImproveArmorEhp(moduleType) || moduleType.modifiesShipAttribute(HullResonances + "hp")
