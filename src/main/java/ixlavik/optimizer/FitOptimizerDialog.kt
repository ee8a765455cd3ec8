/*
 * Runs the optimizer dialog from one fit. Every recomposition rebuilds an OptimizationConfig from
 * the chosen goal, module set and slot changes and the price settings. "Optimize" starts several
 * SingleThreadFitOptimizer runs on that config, with a schedule taken from the goal's temperature
 * range. The dialog then watches their progress and picks the highest-scoring fit among their
 * results. "Apply" turns the slot differences between that fit and the edited fit into a
 * ReplaceModulesAction on the fit editor's undo queue. NumberField and BiWeightSlider are input
 * widgets, the slider being public for goals' extra UI.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.utils.LocalEnabled
import compose.widgets.DropdownField
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.asIsk
import eve.data.toDecimalWithSignificantDigitsAtMost
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import eve.data.utils.valueByEnum
import ixlavik.IxlavikContext
import ixlavik.fits.defaultState
import ixlavik.fits.isFlagship
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.fiteditor.FitEditingAction
import ixlavik.ui.fiteditor.LocalFitEditorUndoRedoQueue
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.InnerDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The goals offered for [fit], with the text they're listed by.
 */
private fun goalsFor(fit: Fit): List<Pair<String, OptimizationGoal>> = with(OptimizationGoal) {
    // Gives 15 goals in all: the three EHP goals, then for each layer its two resistance goals and
    // four combined ones. Names that already start with the layer's name are kept, and the others
    // get a "Shield: " or "Armor: " prefix.
    listOf(TotalEhp, ShieldEhp, ArmorEhp).map { it.name to it } + listOf(true, false).flatMap { shield ->
        val layer = if (shield) "Shield" else "Armor"
        val resistanceGoals = if (shield) listOf(LowestShieldResistance, ShieldResistanceFactor)
        else listOf(LowestArmorResistance, ArmorResistanceFactor)
        // Builds the four lowest/layerEhp combinations in the order (true, false), (true, true),
        // (false, false), (false, true).
        val combinedGoals = listOf(true, false).flatMap { lowest ->
            listOf(false, true).map { layerEhp ->
                if (shield) ehpAndShieldResistance(fit, lowest, layerEhp) else ehpAndArmorResistance(fit, lowest, layerEhp)
            }
        }
        (resistanceGoals + combinedGoals).map { (if (it.name.startsWith(layer)) it.name else "$layer: ${it.name}") to it }
    }
}

/**
 * The modules of each kind of slot the optimizer may fit: those of [allowedModules] that the [goal] accepts, less
 * the active modules and the reactive armor hardeners unless they're included.
 */
private fun fittableModuleSets(
    fit: Fit,
    goal: OptimizationGoal,
    allowedModules: AllowedModules,
    includeActiveModules: Boolean,
    includeRah: Boolean,
) = with(fit.engine.eveData) {
    // May be null when the data has no such attribute; the RAH filter then excludes nothing.
    val resistanceShift = attributes.find { it.name == "resistanceShiftAmount" }
    // A goal without a moduleFilter accepts every allowed type. Active modules are dropped only
    // when the goal offers that choice and the box is unchecked; reactive hardeners follow the
    // same rule.
    val modules = allowedModules.modules(this, fit.ship.type, fit.isFlagship).filter { type ->
        (goal.moduleFilter?.invoke(this, type) ?: true) &&
                (includeActiveModules || !goal.activeModulesInclusionChoice || (defaultState(type) != Module.State.ACTIVE)) &&
                (includeRah || !goal.rahInclusionChoice || (resistanceShift == null) || !type.hasAttribute(resistanceShift))
    }
    // Every slot type gets a set, possibly empty, so later lookups by slot type always find one.
    valueByEnum<ModuleSlotType, Set<ModuleType>> { slotType -> modules.filterTo(mutableSetOf()) { it.slotType == slotType } }
}

/**
 * null means the slot is left as it is, so it is listed as "Keep".
 */
private fun AllowedSlotChange?.displayName() = when (this) {
    null -> "Keep"
    AllowedSlotChange.VariationModule -> "Variations"
    AllowedSlotChange.AnyModule -> "Any module"
}

/**
 * The dialog of the fit editor's "Optimize Fit" action: the user picks a goal, the modules and slots the optimizer
 * may use and a price limit; the optimizer ([SingleThreadFitOptimizer], as many at once as the settings say) runs
 * with the settings' schedule, shows its progress and the best fit found, which "Apply" puts into [fit] as an edit of
 * the fit editor, which can be undone.
 */
@Composable
fun FitOptimizerDialog(fit: Fit, onDismiss: () -> Unit) {
    val settings = IxlavikContext.settings.fitOptimizer
    val prices = IxlavikContext.eveItemPrices
    val tournaments = IxlavikContext.tournaments
    // Keyed on the fit, so the goal list is rebuilt only when a different fit is shown; the first
    // entry, total EHP, is the initial goal.
    val goals = remember(fit) { goalsFor(fit) }
    var goal by remember { mutableStateOf(goals.first().second) }
    var includeActiveModules by remember { mutableStateOf(true) }
    var includeRah by remember { mutableStateOf(true) }
    // Only the module sets the active tournament rules permit are offered.
    val allowedModulesOptions = AllowedModules.entries.filter { it.available(tournaments.activeRules) }
    var allowedModules by remember { mutableStateOf(AllowedModules.Tech2) }
    // One ModuleSlot per slot the fitting has, indexed from 0 within each slot type.
    val slots = ModuleSlotType.entries.flatMap { slotType ->
        List(fit.fitting.slots[slotType].total.toInt()) { ModuleSlot(slotType, it) }
    }
    // Empty slots start as "Any module" and occupied ones as "Keep". Because it is a state map,
    // changing an entry recomposes the dialog and rebuilds the config.
    val slotChanges = remember(fit) {
        mutableStateMapOf<ModuleSlot, AllowedSlotChange?>().apply {
            for (slot in slots) put(slot, if (fit.modules.inSlot(slot) == null) AllowedSlotChange.AnyModule else null)
        }
    }
    // The runs of the last start, kept after they finish so that their best fit and progress stay
    // shown.
    var optimizers by remember { mutableStateOf(emptyList<SingleThreadFitOptimizer>()) }
    // Non-null exactly while a run is going; "running" and the enabled state of every control
    // derive from it.
    var job: Job? by remember { mutableStateOf(null) }
    val running = job != null
    val coroutineScope = rememberCoroutineScope()
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // Takes the highest score across all runs. For example, runs scoring 1200 and 1350 make the
    // second run's fit the best.
    val best = optimizers.mapNotNull { it.bestFitAndScore }.maxByOrNull { it.second }?.first

    // Slots set to "Keep" are left out of allowedSlotChanges. Prices apply only when the limit is
    // enabled and prices are loaded.
    val config = OptimizationConfig(
        score = goal,
        allowedSlotChanges = slots.mapNotNull { slot -> slotChanges[slot]?.let { slot to it } },
        fittableModuleSetsBySlot = fittableModuleSets(fit, goal, allowedModules, includeActiveModules, includeRah),
        pricesAndLimit = if (settings.priceLimitEnabled && (prices != null)) prices to settings.priceLimit else null
    )
    // Needs at least one slot where, for this fit, a move can really be made, and a cooling rate
    // below 1 so the temperature falls toward its final value.
    val canOptimize = config.reduceToFit(fit).allowedSlotChanges.isNotEmpty() && (settings.coolingRate < 1)

    fun optimize() {
        // The run cools from the top of the goal's range to its bottom.
        val tempRange = goal.defaultTempRange(fit)
        // Each optimizer runs alone (concurrentExecutions = 1); parallelism comes from launching
        // several of them below.
        val saConfig = SimulatedAnnealingConfig(
            initialTemp = tempRange.endInclusive,
            finalTemp = tempRange.start,
            coolingRate = settings.coolingRate,
            iterationsPerTemp = settings.iterationsPerTemperature,
            concurrentExecutions = 1
        )
        // A setting of 0 still gives one run.
        val runs = List(settings.concurrentExecutions.coerceAtLeast(1)) { SingleThreadFitOptimizer(fit.engine.eveData) }
        optimizers = runs
        job = coroutineScope.launch {
            try {
                // withContext returns only after every child launch finishes, so "job" stays set
                // until the last run ends.
                withContext(Dispatchers.Default) {
                    for (optimizer in runs) launch { optimizer.optimize(fit, config, saConfig) }
                }
            } finally {
                // Runs both on normal completion and when "Stop" cancels the job, which re-enables
                // the controls.
                job = null
            }
        }
    }

    fun apply() {
        val bestFit = best ?: return
        // The replaced slots are those of the current config, not "Keep" ones. Going through the
        // undo queue makes the change revertible.
        undoRedoQueue.performAndAppend(ReplaceModulesAction(fit, bestFit, config.allowedSlotChanges.map { it.first }))
        onDismiss()
    }

    InnerDialog(
        title = "Optimize Fit",
        confirmText = null,
        dismissText = "Close",
        onConfirm = null,
        onDismiss = onDismiss,
        buttons = {
            if (running)
                IxlavikTheme.FlatButtonWithText("Stop", onClick = { job?.cancel() })
            else
                IxlavikTheme.FlatButtonWithText("Optimize", enabled = canOptimize, onClick = ::optimize)
            IxlavikTheme.FlatButtonWithText("Apply", enabled = !running && (best != null), onClick = ::apply)
        }
    ) {
        // Widgets reading LocalEnabled, such as NumberField, become read-only during a run.
        CompositionLocalProvider(LocalEnabled provides !running) {
            Column {
                Column(
                    modifier = Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
                ) {
                    Text("Goal")
                    DropdownField(
                        items = goals,
                        selectedItem = goals.first { it.second == goal },
                        onItemSelected = { _, item -> goal = item.second },
                        itemToString = { it.first },
                        enabled = !running
                    )
                    if (goal.activeModulesInclusionChoice)
                        CheckboxedText("Include active modules", includeActiveModules, { includeActiveModules = it }, enabled = !running)
                    if (goal.rahInclusionChoice)
                        CheckboxedText("Include reactive armor hardeners", includeRah, { includeRah = it }, enabled = !running)
                    // Goal-specific controls are given this Column's scope.
                    goal.extraUi?.invoke(this)

                    Text("Modules")
                    // If Tech2 isn't among the permitted options, the first permitted one is shown
                    // as selected.
                    DropdownField(
                        items = allowedModulesOptions,
                        selectedItem = allowedModules.takeIf { it in allowedModulesOptions } ?: allowedModulesOptions.first(),
                        onItemSelected = { _, item -> allowedModules = item },
                        itemToString = { it.displayName(tournaments.activeTournamentDescriptor) },
                        enabled = !running
                    )
                    SlotChanges(fit, slots, slotChanges, enabled = !running)

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CheckboxedText(
                            "Limit the fit's price to",
                            settings.priceLimitEnabled,
                            { settings.priceLimitEnabled = it },
                            enabled = !running && (prices != null)
                        )
                        // Uses the default rule, so only positive limits are stored.
                        NumberField("ISK", settings.priceLimit, { settings.priceLimit = it }, Modifier.width(160.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
                        // Only values below 1 are stored, matching the check in canOptimize.
                        NumberField("Cooling rate", settings.coolingRate, { settings.coolingRate = it }, Modifier.weight(1f)) { it < 1 }
                        // Typed values are truncated when stored; for example, 2.7 stores 2.
                        NumberField(
                            "Iterations per temperature",
                            settings.iterationsPerTemperature.toDouble(),
                            { settings.iterationsPerTemperature = it.toInt() },
                            Modifier.weight(1f)
                        )
                        NumberField(
                            "Concurrent runs",
                            settings.concurrentExecutions.toDouble(),
                            { settings.concurrentExecutions = it.toInt() },
                            Modifier.weight(1f)
                        )
                    }
                }
                if (optimizers.isNotEmpty()) {
                    // The mean of the runs' progress values. For example, two runs at 0.5 and 1.0
                    // show 0.75.
                    LinearProgressIndicator(
                        progress = optimizers.map { it.progress }.average().toFloat(),
                        modifier = Modifier.fillMaxWidth().padding(vertical = IxlavikTheme.spacing.small)
                    )
                    Column(Modifier.heightIn(max = 140.dp).verticalScroll(rememberScrollState())) {
                        BestFit(fit, best, config)
                    }
                }
            }
        }
    }
}

/**
 * Puts the modules of [optimizedFit] in the [slots] of [fit], with their states and charges; the revert puts back the
 * modules [fit] had.
 */
private class ReplaceModulesAction(private val fit: Fit, optimizedFit: Fit, slots: List<ModuleSlot>) : FitEditingAction {

    /**
     * Null for an empty slot. The state and charge are part of the contents, so a change of either
     * alone counts as a difference.
     */
    private fun Fit.contents(slots: List<ModuleSlot>) = slots.associateWith { slot ->
        modules.inSlot(slot)?.let { Triple(it.type, it.state, it.loadedCharge?.type) }
    }

    /**
     * Captured when the action is built, so the revert restores the fit as it was when "Apply" was
     * pressed.
     */
    private val original = fit.contents(slots)

    /**
     * Keeps only the slots that differ. If just high slot 2 changed, perform and revert both touch
     * only that slot.
     */
    private val optimized = optimizedFit.contents(slots).filter { (slot, contents) -> contents != original[slot] }

    private fun FittingEngine.ModificationScope.fitContents(contents: Map<ModuleSlot, Triple<ModuleType, Module.State, ChargeType?>?>) {
        // Each slot is cleared first. A null entry leaves the slot empty; otherwise the module is
        // fitted at the same index, and its charge and state are set.
        for ((slot, moduleContents) in contents) {
            removeModule(fit, slot.type, slot.index)
            val (type, state, charge) = moduleContents ?: continue
            val module = fitModule(fit, type, slot.index)
            setCharge(module, charge)
            setState(module, state)
        }
    }

    override fun FittingEngine.ModificationScope.performEdit() = fitContents(optimized)

    /**
     * Restores only the slots performEdit changed.
     */
    override fun FittingEngine.ModificationScope.revertEdit() = fitContents(original.filterKeys { it in optimized })
}

/**
 * The change the optimizer may make in each slot of [fit].
 */
@Composable
private fun SlotChanges(fit: Fit, slots: List<ModuleSlot>, slotChanges: MutableMap<ModuleSlot, AllowedSlotChange?>, enabled: Boolean) {
    for (slot in slots) {
        val module = fit.modules.inSlot(slot)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${slot.type.slotName} ${slot.index + 1}: ${module?.type?.name ?: "Empty"}", Modifier.weight(1f))
            // An empty slot has no module to take variations of, so it offers only "Keep" and "Any
            // module". An occupied slot lists Keep, Variations, Any module.
            val options = if (module == null) listOf(null, AllowedSlotChange.AnyModule) else listOf(null) + AllowedSlotChange.entries.reversed()
            DropdownField(
                items = options,
                selectedItem = slotChanges[slot],
                onItemSelected = { _, change -> slotChanges[slot] = change },
                itemToString = { it.displayName() },
                modifier = Modifier.width(140.dp),
                enabled = enabled
            )
        }
    }
}

/**
 * The best fit found: its score against [fit]'s, and the modules it changes.
 */
@Composable
private fun ColumnScope.BestFit(fit: Fit, best: Fit?, config: OptimizationConfig) {
    if (best == null) return
    // At most 5 significant digits are shown.
    fun Double.scoreText() = toDecimalWithSignificantDigitsAtMost(this, 5)
    Text("Score: ${config.score(fit).scoreText()} → ${config.score(best).scoreText()}")
    // The price line appears only when a price limit is in force. It compares modules with their
    // charges, leaving out the parts the optimizer doesn't change.
    config.pricesAndLimit?.let { (prices, _) ->
        Text("Modules' price: ${asIsk(config.variableCost(prices, fit), true)} → ${asIsk(config.variableCost(prices, best), true)}")
    }
    // Only module types are compared, so a slot whose state or charge alone differs is not listed.
    for ((slot, _) in config.allowedSlotChanges) {
        val original = fit.modules.inSlot(slot)?.type
        val optimized = best.modules.inSlot(slot)?.type
        if (original != optimized)
            Text("${slot.type.slotName} ${slot.index + 1}: ${original?.name ?: "Empty"} → ${optimized?.name ?: "Empty"}")
    }
}

/**
 * A text field for a number; values [isValid] rejects are not set.
 */
@Composable
private fun NumberField(
    label: String,
    value: Double,
    onValueChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    isValid: (Double) -> Boolean = { it > 0 },
) {
    var text by remember { mutableStateOf(toDecimalWithSignificantDigitsAtMost(value, 12).replace(",", "")) }
    // Invalid text stays in the field and is marked as an error, but it isn't passed on; the last
    // valid value stays in effect.
    IxlavikTheme.OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            it.toDoubleOrNull()?.takeIf(isValid)?.let(onValueChange)
        },
        modifier = modifier,
        readOnly = !LocalEnabled.current,
        label = { Text(label) },
        isError = text.toDoubleOrNull()?.let(isValid) != true,
        singleLine = true
    )
}

/**
 * A slider between the weights of two goals; the weight of the first is [weight], which "Reset" sets back to
 * [defaultWeight]. [balanceText] tells what the weights mean.
 */
@Composable
fun BiWeightSlider(
    weight: MutableState<Double>,
    defaultWeight: Double,
    label1: String,
    label2: String,
    balanceText: String,
    enabled: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label1)
        // The slider shows 1 − weight, so moving toward label1 raises the first goal's weight. For
        // example, a weight of 0.7 puts the thumb at 0.3.
        Slider(
            value = (1 - weight.value).toFloat(),
            onValueChange = { weight.value = 1.0 - it },
            enabled = enabled,
            modifier = Modifier.weight(1f)
        )
        Text(label2)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(balanceText, Modifier.weight(1f), style = IxlavikTheme.textStyles.caption)
        // Enabled only when the weight differs from its default.
        IxlavikTheme.FlatButtonWithText("Reset", enabled = enabled && (weight.value != defaultWeight)) {
            weight.value = defaultWeight
        }
    }
}
