/*
 * Runs SingleThreadFitOptimizer with simulated annealing on a Caracal to raise shield EHP under a
 * price limit. It checks that the kept best fit scores higher, is scored consistently, stays
 * within CPU, power and calibration and the limit, and leaves out the priced-out module. A second
 * run allows only a filled high slot that no candidate fits, and must end with that slot empty.
 * Random(7) fixes the seed, so the search repeats the same way on every run.
 */
package ixlavik.optimizer

import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.utils.valueByEnum
import ixlavik.EveItemPrices
import ixlavik.fitting.FittingEngine
import ixlavik.loadEveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import java.time.Duration
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FitOptimizerTest {

    private val eveData = loadEveData()

    @Test
    fun `the optimizer raises a fit's shield EHP within CPU, power and the price limit`() = runBlocking {
        val engine = FittingEngine(eveData, coroutineContext = Dispatchers.Unconfined)
        val fit = engine.modify {
            newFit(eveData.shipType("Caracal")).also { fitModule(it, eveData.moduleType("Small Energy Neutralizer I"), 0) }
        }
        // Every module costs 1M but the Tech 2 shield extender, which the limit leaves out
        val prices = EveItemPrices(
            eveData.moduleTypes.associate { it.itemId to if (it.name == "Medium Shield Extender II") 50e6 else 1e6 }
        ) { emptyMap() }
        val goal = OptimizationGoal.ShieldEhp
        // Only modules that canImproveShieldEhp are candidates.
        val modules = eveData.moduleTypes.filter { with(eveData) { canImproveShieldEhp(it) } }
        // One ModuleSlot per slot of each type, with the count taken from the fit's slot totals.
        val slots = ModuleSlotType.entries.flatMap { type -> List(fit.fitting.slots[type].total.toInt()) { ModuleSlot(type, it) } }
        val config = OptimizationConfig(
            score = goal,
            allowedSlotChanges = slots.filter { it.type != ModuleSlotType.HIGH }.map { it to AllowedSlotChange.AnyModule },
            fittableModuleSetsBySlot = valueByEnum { type -> modules.filterTo(mutableSetOf()) { it.slotType == type } },
            pricesAndLimit = prices to 6e6
        )
        val tempRange = goal.defaultTempRange(fit)
        val optimizer = SingleThreadFitOptimizer(eveData, Random(7))
        // The annealing temperature starts at the upper end of the goal's range and cools to its
        // start. The second run uses the same arguments.
        optimizer.optimize(fit, config, SimulatedAnnealingConfig(tempRange.endInclusive, tempRange.start, 0.8, 40, 1))

        val (best, score) = optimizer.bestFitAndScore!!
        // The best score must be more than 1.5 times the starting fit's score. The score is
        // printed if the check fails.
        assertTrue(score > goal.eval(fit) * 1.5, "$score")
        assertEquals(score, goal.eval(best))
        assertTrue(best.fitting.cpu.available >= 0 && best.fitting.power.available >= 0 && best.fitting.calibration.available >= 0)
        assertTrue(config.variableCost(prices, best) <= 6e6)
        assertTrue(best.modules.all.none { it.type.name == "Medium Shield Extender II" })
        // The slot it may not change keeps its module
        assertEquals("Small Energy Neutralizer I", best.modules.inSlot(ModuleSlot(ModuleSlotType.HIGH, 0))?.type?.name)
        // reset clears the kept best result, so the second run's result is its own.
        optimizer.reset()
        assertEquals(null, optimizer.bestFitAndScore)

        // A filled slot that no allowed module fits: once emptied, it takes no move, and the run still ends, with it empty
        val highSlot = listOf(ModuleSlot(ModuleSlotType.HIGH, 0) to AllowedSlotChange.AnyModule)
        assertTimeoutPreemptively(Duration.ofSeconds(20)) { runBlocking {
            // The price part is null, so this run has no price limit.
            optimizer.optimize(fit, OptimizationConfig(goal, highSlot, config.fittableModuleSetsBySlot, null),
                SimulatedAnnealingConfig(tempRange.endInclusive, tempRange.start, 0.8, 40, 1))
        } }
        // The neutralizer held high slot 0 of the starting fit. Once it is removed, no candidate
        // can refill the slot, so the best fit has it empty.
        assertEquals(null, optimizer.bestFitAndScore!!.first.modules.inSlot(highSlot[0].first))
    }
}
