/*
 * Searches for a higher-scoring fit by simulated annealing, working inside a private fitting
 * engine that does no fit validation of its own. optimize copies the caller's fit and applies one
 * random slot change at a time through moveToNeighbor. It reverts a change when the fit breaks
 * resource, legality or cost limits, or when the acceptance test rejects it, and stores a fresh
 * copy whenever the score beats the best so far. After annealing, two passes try emptying
 * AnyModule slots and restoring the caller's modules in VariationModule slots. A change from
 * either pass is kept only if the fit stays valid and the score does not drop.
 */
package ixlavik.optimizer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import kotlin.math.exp
import kotlin.math.log2
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import ixlavik.fits.defaultState
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.optimizer.AllowedSlotChange.AnyModule
import ixlavik.optimizer.AllowedSlotChange.VariationModule
import ixlavik.ui.fiteditor.preloadedChargeWhenReplacingModule
import ixlavik.ui.fiteditor.preloadedCharge

class SingleThreadFitOptimizer(
    private val eveData: EveData,
    private val random: Random = Random.Default,
) : FitOptimizer {
    /**
     * Runs from 0 toward 1 on a log2 scale of the temperature; only this class sets it.
     */
    override var progress: Float by mutableFloatStateOf(0f)
        private set

    /**
     * The best fit lives in fittingEngine; this pair is republished on every improvement and again
     * after the clean-up passes.
     */
    override var bestFitAndScore: Pair<Fit, Double>? by mutableStateOf(null)
        private set

    /**
     * The working fit is already removed by optimize's finally block, so the best fit is the only
     * one left here to remove from the engine.
     */
    override suspend fun reset() {
        progress = 0f
        bestFitAndScore?.first?.let {
            fittingEngine.modify { remove(it) }
        }
        bestFitAndScore = null
        optimizedFit = null
    }

    /**
     * Fits built here are not validated by the engine, so isValid does the checks itself; the
     * Unconfined dispatcher starts modifications in the calling coroutine's thread.
     */
    private val fittingEngine = FittingEngine(
        eveData = eveData,
        validateFits = false,
        coroutineContext = Dispatchers.Unconfined,
    )

    /**
     * Performs a random move in a random allowed slot: replaces the module with a variation of it, with a new
     * randomly selected module, or with nothing.
     *
     * The returned move can be reverted.
     */
    private suspend fun moveToNeighbor(fit: Fit, config: OptimizationConfig): Move {
        // Once every allowed slot is empty with no module to fit (say, after a removal), no move is left
        val canMove = config.allowedSlotChanges.any { (slot, _) ->
            (fit.modules.inSlot(slot) != null) || config.fittableNewModulesBySlotType.get(slot.type).isNotEmpty()
        }
        // With no possible move, a Move that does nothing is returned; first() throws if
        // allowedSlotChanges is empty.
        if (!canMove) return Move(null, null, config.allowedSlotChanges.first().first) {}
        while (true) {
            val (replacedModuleSlot, allowedSlotChange) = config.allowedSlotChanges.random(random)

            val replacedModule = fit.modules.inSlot(replacedModuleSlot)

            // A VariationModule slot holding a module gets a random variation of the same parent
            // from the allowed set. Any other occupied slot is emptied when nextDouble is at least
            // 0.95, a 5% chance. Every other case, including an empty VariationModule slot, gets a
            // random new module for the slot type.
            val (newModuleType, replacedWithVariant) = if (replacedModule != null && allowedSlotChange == VariationModule) {
                val allowed = config.fittableModuleSetsBySlot.get(replacedModuleSlot.type)
                val options = eveData
                    .moduleTypesByVariationParentTypeId(replacedModule.type.variationParentTypeId)
                    .filter { it in allowed }

                // With no allowed variation, continue draws another random slot.
                Pair(options.randomOrNull(random) ?: continue, true)
            } else if (replacedModule != null && random.nextDouble() >= 0.95) {
                Pair(null, false)
            } else {
                Pair(
                    config.fittableNewModulesBySlotType.get(replacedModuleSlot.type).randomOrNull(random)
                        ?: continue,
                    false,
                )
            }

            // Only a variation keeps the old module's state; otherwise replaceModule falls back to
            // the type's default state.
            val newModule = replaceModule(
                fit,
                replacedModule,
                replacedModuleSlot.index,
                newModuleType,
                if (replacedWithVariant) replacedModule!!.state else null,
            ) {
                if (newModuleType == null) null
                else if (replacedWithVariant) {
                    // The charge for a variation is chosen against the module in the same slot of
                    // the caller's fit, not the working copy; both !! need optimize to have set
                    // optimizedFit and that slot to be occupied there.
                    val optimizedModule = optimizedFit!!.modules.inSlot(replacedModuleSlot)!!

                    chargeForModuleVariation(fit, optimizedModule, newModuleType)
                } else {
                    chargeForNewModule(fit, newModuleType)
                }
            }

            // The revert closure replaces newModule with the old type, state and charge; if the
            // slot was empty before, the old type is null and the slot ends up empty again.
            return Move(newModuleType, replacedModule?.type, replacedModuleSlot) {
                replaceModule(
                    fit,
                    newModule,
                    replacedModuleSlot.index,
                    replacedModule?.type,
                    replacedModule?.state,
                ) { replacedModule?.loadedCharge?.type }
            }
        }
    }

    /**
     * Returns null for a type that cannot load charges; otherwise uses the fit editor's rule for
     * carrying a charge over from the module being replaced.
     */
    private fun chargeForModuleVariation(
        fit: Fit,
        originalModule: Module,
        replacementModuleType: ModuleType,
    ): ChargeType? {
        if (!replacementModuleType.canLoadCharges) {
            return null
        }

        return with(eveData) {
            preloadedChargeWhenReplacingModule(fit, replacementModuleType, originalModule)
        }
    }

    /**
     * Same rule for a brand-new module: null when no charges fit, otherwise the fit editor's
     * preloaded charge.
     */
    private fun chargeForNewModule(
        fit: Fit,
        moduleType: ModuleType,
    ): ChargeType? {
        if (!moduleType.canLoadCharges) {
            return null
        }

        return with(eveData) {
            preloadedCharge(fit, moduleType)
        }
    }

    /**
     * Rebuilds the fit inside the current modification scope, including the ship, security status,
     * subsystems, tactical mode, modules, drones, implants, boosters, cargo and environments; no
     * remote effects are copied.
     */
    private fun FittingEngine.ModificationScope.copyFitExceptRemoteEffects(fit: Fit): Fit {
        val newFit = newFit(fit.ship.type)

        fit.ship.pilotSecurityStatus?.let {
            newFit.ship.setPilotSecurityStatus(this, it.doubleValue)
        }

        fit.subsystemByKind?.values?.forEach { if (it != null) setSubsystem(newFit, it.type) }

        fit.tacticalMode?.let { setTacticalMode(newFit, it.type) }

        for (slotType in ModuleSlotType.entries) {
            // The rack index passed to fitModule keeps every module in its original position, and
            // null slots stay empty.
            fit.modules.slotsInRack(slotType).forEachIndexed { index, module ->
                if (module != null) {
                    val newModule = fitModule(newFit, module.type, index)

                    module.loadedCharge?.let { setCharge(newModule, it.type) }
                    setState(newModule, module.state)
                    module.spoolupCycles?.let { newModule.setSpoolupCycles(this, it) }
                    module.adaptationCycles?.let { newModule.setAdaptationCycles(this, it) }
                }
            }
        }

        for (droneGroup in fit.drones.all) {
            val newDroneGroup = newFit.addDroneGroup(droneGroup.type, droneGroup.size)

            setActive(newDroneGroup, droneGroup.active)
        }

        for (implant in fit.implants.fitted) {
            val newImplant = fitImplant(newFit, implant.type)

            setEnabled(newImplant, implant.enabled)
        }

        for (booster in fit.boosters.fitted) {
            val newBooster = fitBooster(newFit, booster.type)

            setEnabled(newBooster, booster.enabled)
            setEnabledSideEffects(newBooster, booster.enabledSideEffects)
        }

        for (cargoItem in fit.cargohold.contents) {
            addCargoItem(newFit, cargoItem.type, cargoItem.amount)
        }

        for (env in fit.environments) {
            newFit.addEnvironment(env.type)
        }

        return newFit
    }

    /**
     * When isSameFittingEngine is true, command sources are already in fittingEngine and are
     * linked directly; otherwise each source is copied in first, without its own remote effects.
     * Only non-auxiliary command effects are carried over.
     */
    private suspend fun copy(fit: Fit, isSameFittingEngine: Boolean): Fit {
        return fittingEngine.modify(true) {
            val newFit = copyFitExceptRemoteEffects(fit)

            for (commandEffect in fit.remoteEffects.command.allExcludingAuxiliary) {
                val commandFit =
                    if (isSameFittingEngine) commandEffect.source else copyFitExceptRemoteEffects(commandEffect.source)

                addCommandEffect(target = newFit, source = commandFit)
            }

            newFit
        }
    }

    /**
     * Removes the old module by its own slot type and slotIndex, then fits the replacement at the
     * same index, sets its charge and state, and carries over spoolup cycles only. Returns the new
     * Module, or null when the slot is left empty.
     */
    private suspend fun replaceModule(
        fit: Fit,
        module: Module?,
        slotIndex: Int,
        replacementModuleType: ModuleType?,
        replacementModuleState: Module.State? = null,
        replacementChargeType: () -> ChargeType?,
    ) = fittingEngine.modify(true) {
        if (module != null) {
            removeModule(fit, module.type.slotType, slotIndex)
        }

        if (replacementModuleType == null) {
            return@modify null
        }

        val m = fitModule(fit, replacementModuleType, slotIndex)

        val c = replacementChargeType()
        if (c != null) {
            setCharge(m, c)
        }

        setState(m, replacementModuleState ?: with(eveData) { defaultState(replacementModuleType) })

        if (module != null) {
            module.spoolupCycles?.let { m.setSpoolupCycles(this, it) }
        }

        m
    }

    /**
     * Rejects a fit with negative CPU, power or calibration left, any module with an illegal
     * fitting reason, or, when pricesAndLimit is set, a variable cost above the limit; a cost of
     * 100 with a limit of 100 passes.
     */
    private fun isValid(fit: Fit, config: OptimizationConfig): Boolean {
        if (
            fit.fitting.cpu.available < 0.0 ||
            fit.fitting.power.available < 0.0 ||
            fit.fitting.calibration.available < 0
        ) {
            return false
        }

        if (ModuleSlotType.entries.any { slotType ->
                fit.modules.slotsInRack(slotType).any { it?.illegalFittingReason != null }
            }
        ) {
            return false
        }

        config.pricesAndLimit?.let { (prices, limit) ->
            val cost = config.variableCost(prices, fit)

            if (cost > limit) return false
        }

        return true
    }

    /**
     * Holds the caller's original fit, read by moveToNeighbor when choosing charges for
     * variations; reset clears it.
     */
    private var optimizedFit: Fit? = null

    override suspend fun optimize(
        fit: Fit,
        optConfig: OptimizationConfig,
        saConfig: SimulatedAnnealingConfig,
    ) {
        if (saConfig.concurrentExecutions > 1) {
            throw IllegalArgumentException("${this::class.simpleName} only supports 1 concurrent execution")
        }

        optimizedFit = fit

        // The reduced config shadows the parameter, so every later step uses it.
        val optConfig = optConfig.reduceToFit(fit)

        val score = optConfig.score::invoke

        // current is changed in place by each move, while best is a separate copy that those moves
        // never touch.
        val current = copy(fit, false)
        var currentScore = score(current)
        var best = copy(current, true)
        var bestScore = currentScore

        bestFitAndScore = best to bestScore

        try {
            var temp = saConfig.initialTemp
            // Example: with initialTemp 1000, finalTemp 1 and temp 10, progress is (9.97 − 3.32) /
            // (9.97 − 0) ≈ 0.67.
            val logInitialTemp = log2(saConfig.initialTemp)
            val logFinalTemp = log2(saConfig.finalTemp)

            // The loop ends only if coolingRate is below 1 and finalTemp is positive.
            while (temp > saConfig.finalTemp) {
                for (i in 0 until saConfig.iterationsPerTemp) {
                    val move = moveToNeighbor(current, optConfig)

                    // An invalid move still uses up one iteration.
                    if (!isValid(current, optConfig)) {
                        move.revert()
                        continue
                    }

                    val newScore = score(current)

                    // Equal scores give exp(0) = 1, so they are always accepted. A drop of 2 is
                    // accepted with probability exp(−0.2) ≈ 0.82 at temp 10, but only exp(−2) ≈
                    // 0.14 at temp 1.
                    val probAccept = if (newScore > currentScore) 1.0 else exp((newScore - currentScore) / temp)

                    if (random.nextDouble() < probAccept) {
                        currentScore = newScore

                        if (currentScore > bestScore) {
                            // The old best is removed before copying, so the engine holds only
                            // current and one best.
                            fittingEngine.modify(true) {
                                check(best != current) { "best == current" }

                                remove(best)
                            }
                            best = copy(current, true)

                            bestScore = currentScore
                            bestFitAndScore = best to bestScore
                        }
                    } else {
                        move.revert()
                    }
                }

                temp *= saConfig.coolingRate
                progress = ((logInitialTemp - log2(temp)) / (logInitialTemp - logFinalTemp)).toFloat()
            }
        } finally {
            fittingEngine.modify(true) {
                check(best != current) { "best == current" }

                remove(current)
            }
        }

        // remove variable slots not used by best
        for ((slot, allowedSlotChange) in optConfig.allowedSlotChanges) {
            // This pass tries emptying each AnyModule slot. Because ties keep the empty slot, an
            // equal score favours fewer modules.
            if (allowedSlotChange != AnyModule) continue

            val currentModule = best.modules.inSlot(slot) ?: continue

            replaceModule(best, currentModule, slot.index, null) { null }

            val undo = !isValid(best, optConfig)
                    || score(best) < bestScore
            if (undo) {
                replaceModule(best, null, slot.index, currentModule.type, currentModule.state) { currentModule.loadedCharge?.type }
            } else {
                // The score after a kept removal may be higher than before, so it is measured
                // again.
                bestScore = score(best)
            }
        }

        // restore the original modules where the variation doesn't improve the score
        while (true) {
            // Each kept restore makes that slot match the caller's module, so later sweeps skip it
            // and the loop ends once a full sweep keeps nothing.
            var improved = false
            for ((slot, allowedSlotChange) in optConfig.allowedSlotChanges) {
                if (allowedSlotChange != VariationModule) continue

                val currentModule = best.modules.inSlot(slot) ?: continue
                val originalModule = fit.modules.inSlot(slot) ?: continue

                if (currentModule.type == originalModule.type) continue

                val newModule = replaceModule(
                    best, currentModule, slot.index, originalModule.type, originalModule.state
                ) {
                    originalModule.loadedCharge?.type
                }

                val undo = !isValid(best, optConfig)
                        || score(best) < bestScore
                if (undo) {
                    // Undo removes the restored module and refits the annealed one with its state
                    // and charge.
                    replaceModule(best, newModule, slot.index, currentModule.type, currentModule.state) {
                        currentModule.loadedCharge?.type
                    }
                } else {
                    bestScore = score(best)
                    improved = true
                }
            }

            if (!improved) {
                break
            }
        }
        // Publishes the fit and score after both clean-up passes.
        bestFitAndScore = best to bestScore
    }

    /**
     * Describes one slot change; optimize calls revert right after that same move, before making
     * another.
     */
    private data class Move(
        val fittedModule: ModuleType?,
        val prevModule: ModuleType?,
        val slot: ModuleSlot,
        val revert: suspend () -> Unit,
    ) {
        override fun toString(): String {
            return "Replace ${prevModule?.name} with ${fittedModule?.name}"
        }
    }
}
