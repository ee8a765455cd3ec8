/*
 * Builds the desktop fit editor's module racks. For each slot type there is a title row showing
 * slot usage, then one row per group of slots with its module or an empty slot, and, below a
 * module that can load charges, a row for its charge. Every edit is turned into an action and
 * appended to the fit editor's undo/redo queue. Carousel shortcuts also join an animation action
 * to the edit, so both undo as one step. ModuleRackSection computes the slot groups and writes
 * them into the shared ModuleSlotGroupsState after composition when they change. It returns how
 * many grid rows it used, so the caller knows where the next section starts.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.PhysicalKey
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.ModuleSlotType
import eve.data.asCalibration
import eve.data.asCpu
import eve.data.asDistance
import eve.data.asPower
import eve.data.typeid.isMissileLauncher
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.fits.isFlagship
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.tournaments.isChargeLegal
import ixlavik.tournaments.isModuleLegal
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.fiteditor.effects.rememberDisplayedModuleEffects
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.undoRedoTogether

/**
 * Chooses a module type for a row of modules.
 */
interface ModuleSelectorProvider {
    /**
     * Draws the editor row inside a grid row. The carousel is the shown module's variants, or null
     * when the slot is empty; the callbacks report a chosen type or a cancelled edit.
     */
    @Composable
    context(scope: GridScope.GridRowScope)
    fun content(carousel: Carousel<ModuleType>?, onModuleSelected: (ModuleType) -> Unit, onEditingCancelled: () -> Unit)
}

/**
 * Selects a module that can be fitted to the rack of [slotType] of the edited fit's ship.
 */
private class FittedModuleSelector(private val slotType: ModuleSlotType) : ModuleSelectorProvider {
    /**
     * Ignores the carousel and suggests modules through the auto-suggest remembered for the fit's
     * ship and this slot type. Each suggestion shows its power and CPU need, and a missing need is
     * shown as 0.
     */
    @Composable
    context(scope: GridScope.GridRowScope)
    override fun content(carousel: Carousel<ModuleType>?, onModuleSelected: (ModuleType) -> Unit, onEditingCancelled: () -> Unit) {
        val fit = LocalFit.current
        val autoSuggest = IxlavikContext.autoSuggest.rememberForModules(fit.ship, slotType)
        scope.ItemSelectorRow(
            onItemSelected = onModuleSelected,
            onEditingCancelled = onEditingCancelled,
            autoSuggest = autoSuggest,
            itemTypeToText = ModuleType::name,
            suggestedItemRow = { type, text ->
                DefaultSuggestedEveItemTypeContent(type, text)
                Text((type.powerNeed ?: 0.0).asPower(withUnits = false), Modifier.width(60.dp), textAlign = TextAlign.End)
                Text((type.cpuNeed ?: 0.0).asCpu(withUnits = false), Modifier.width(60.dp), textAlign = TextAlign.End)
            },
            message = "Module name",
        )
    }
}

/**
 * Selects one of the module variants of the [carousel].
 */
@Composable
fun GridScope.GridRowScope.AffectingModuleSelectorRow(
    carousel: Carousel<ModuleType>,
    onModuleSelected: (ModuleType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    // Suggestions come only from the carousel's variants and are rebuilt only when the carousel
    // changes.
    val autoSuggest = remember(carousel) {
        ixlavik.utils.autoSuggest(carousel.items, 1, ModuleType::name, canBeEmpty = true)
    }
    ItemSelectorRow(
        onItemSelected = onModuleSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        itemTypeToText = ModuleType::name,
        suggestedItemRow = { type, text -> DefaultSuggestedEveItemTypeContent(type, text) },
    )
}

/**
 * ModuleStateIcon reads this map with getValue, so any state it draws needs an entry here or the
 * lookup throws.
 */
private val StateColors = mapOf(
    Module.State.OFFLINE to Color(0xFF9E9E9E),
    Module.State.ONLINE to Color(0xFF4A78B5),
    Module.State.ACTIVE to Color(0xFF3FA34D),
    Module.State.OVERLOADED to Color(0xFFD9452B),
)

/**
 * The state of a module: a dot whose colour tells the state; a click on it toggles the module
 * between active and online.
 */
@Composable
fun ModuleStateIcon(state: Module.State, onToggle: () -> Unit) {
    // A 12 dp coloured circle whose content description is the lowercase state name. It consumes
    // the press, so handlers further out don't also receive it.
    Box(
        Modifier
            .size(12.dp)
            .background(StateColors.getValue(state), CircleShape)
            .semantics { contentDescription = state.name.lowercase() }
            .onMousePress(consumeEvent = true) { onToggle() }
    )
}

/**
 * Builds a shortcut on the given key. Only for Key.T is Spacebar added as a second shortcut, so
 * Toggle Active answers to both T and Space.
 */
private fun SlotContextAction.Companion.toggleModuleState(name: String, key: Key, toggle: () -> Unit) =
    SlotContextAction(
        name,
        keyShortcut = KeyShortcut(PhysicalKey(key)).let { if (key == Key.T) it + KeyShortcut(PhysicalKey(Key.Spacebar)) else it },
        action = toggle,
    )

/**
 * The range of the module: its optimal range and falloff, or, for missiles, their flight distance.
 */
private fun Module.rangeText(): String? {
    // Missile launchers show the loaded charge's flight distance, or null without a charge. Other
    // modules show optimal range plus falloff, or null when they have no maxRange, which leaves
    // the range cell blank.
    val attributes = fit.engine.eveData.attributes
    if (fit.engine.eveData.isMissileLauncher(type))
        // Velocity times flight time, divided by 1000. For example, 4000 and 6000 give 24000,
        // which is passed to asDistance.
        return loadedCharge?.let { (it.missileVelocity.doubleValue * it.missileFlightTime.doubleValue / 1000).asDistance() }
    val optimal = propertyOrNull(attributes["maxRange"])?.doubleValue ?: return null
    // Prefers falloff and falls back to falloffEffectiveness. With optimal 10000 and falloff 5000
    // the text is the optimal distance, then " + ", then the falloff distance.
    val falloff = (propertyOrNull(attributes["falloff"]) ?: propertyOrNull(attributes["falloffEffectiveness"]))?.doubleValue
    return optimal.asDistance() + (falloff?.let { " + ${it.asDistance()}" } ?: "")
}

/**
 * Cells: 0 is the state dot, 1 the icon, 2 the name, 3 and 4 power and CPU (or calibration across
 * both for rigs), 5 the range, 6 the effects, then the price. Fitting figures are multiplied by
 * count, so a group of 3 modules needing 10 power each shows 30.
 */
@Composable
private fun GridScope.GridRowScope.ModuleSlotContent(module: Module, count: Int, carousel: Carousel<ModuleType>, onToggleState: () -> Unit) {
    val attributes = IxlavikContext.eveData.attributes
    cell(0) { ModuleStateIcon(module.state, onToggleState) }
    cell(1) { TypeIconCellContent(module) }
    cell(2) {
        // A group of more than one module gets a count prefix; 3 modules show "3x " before the
        // name.
        CarouselSlotContent(carousel, module.type, Modifier.fillMaxWidth()) { type ->
            if (count > 1) "${count}x ${type.name}" else type.name
        }
    }
    if (module.type.isRig()) {
        cell(3, colSpan = 2) { Text(module.property(attributes["upgradeCost"]).doubleValue.times(count).asCalibration(), maxLines = 1) }
    } else {
        cell(3) { Text(module.property(attributes["power"]).doubleValue.times(count).asPower(withUnits = false), maxLines = 1) }
        cell(4) { Text(module.property(attributes["cpu"]).doubleValue.times(count).asCpu(withUnits = false), maxLines = 1) }
    }
    cell(5) { Text(module.rangeText() ?: "", maxLines = 1) }
    // The count is passed only for groups, and is null for a single module.
    cell(6) { ItemEffectsCell(rememberDisplayedModuleEffects(module, count.takeIf { it > 1 })) }
    PriceCell(module.type, count)
}

/**
 * Takes the clipboard text before its first comma, trimmed, as a module name. For "Name, extra"
 * the lookup uses "Name". The result is kept only when the type exists and fits this rack's slot
 * type; otherwise it is null.
 */
private fun SlotContextAction.Companion.pasteModule(clipboard: Clipboard, slotType: ModuleSlotType, fitModule: (ModuleType) -> Unit) =
    pasteFromClipboard(
        clipboard,
        parseClipboard = { text -> IxlavikContext.eveData.moduleTypeOrNull(text.substringBefore(',').trim())?.takeIf { it.slotType == slotType } },
        onPaste = fitModule,
    )

/**
 * The row of a group of slots of a rack, with its modules (if any).
 */
@Composable
private fun GridScope.ModuleSlotRow(fit: Fit, group: ModuleSlotGroup, slotGroupsState: ModuleSlotGroupsState) {
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboard = LocalClipboard.current
    val slotType = group.slotType
    // The row shows the first module found in the group's slots, and null means every slot of the
    // group is empty.
    val module = group.slotIndices.firstNotNullOfOrNull { fit.modules.slotsInRack(slotType).getOrNull(it) }
    // Remembered per slot type, so the selector keeps its identity across recompositions of the
    // same rack.
    val selector = remember(slotType) { FittedModuleSelector(slotType) }
    // Replaces the module in every slot of the group. When replaceModulesAction returns null,
    // nothing is appended. With animate set, the carousel animation is joined to the edit as one
    // undo step.
    val fitModule = remember(fit, group, undoQueue) {
        { type: ModuleType, animate: Boolean ->
            replaceModulesAction(fit, slotType, group.slotIndices, type)?.let {
                undoQueue.performAndAppend(undoRedoTogether(it, triggerDesktopCarouselAnimation.takeIf { animate }))
            }
            // Makes the lambda return Unit whatever the let returns, matching the (ModuleType,
            // Boolean) -> Unit use below.
            Unit
        }
    }
    // Tagged by slot type and the group's first slot index; first() throws if the group has no
    // slot indices.
    val testTag = TestTags.FitEditor.moduleRow(slotType, group.slotIndices.first())
    // An empty slot offers only a paste action, and its editor gets a null carousel.
    if (module == null) {
        SlotRow(
            modifier = Modifier.testTag(testTag),
            contextActions = remember(clipboard, fitModule) { listOf(SlotContextAction.pasteModule(clipboard, slotType) { fitModule(it, false) }) },
            editorRow = { onEditingCompleted ->
                selector.content(null, { fitModule(it, false); onEditingCompleted() }, onEditingCompleted)
            },
            slotContent = { EmptyRowContent(emptyText = "Empty ${slotType.name.lowercase()} slot") },
        )
        // Stops here so the carousel, context actions and legality checks below are built only for
        // a fitted module.
        return
    }

    val carousel = rememberModuleCarousel(fit, module.type)
    val windowManager = LocalIxlavikWindowManager.current
    val editPriceOverrideAction = SlotContextAction.rememberEditPriceOverride(module.type)
    val mutationActions = SlotContextAction.rememberMutationActions(module.type) { fitModule(it, false) }
    val eveData = IxlavikContext.eveData
    // toggledModuleState works out the new state from the current and requested ones. A null
    // result leaves the modules unchanged and nothing is appended. Otherwise every slot of the
    // group is set to the new state.
    fun toggle(toggledState: Module.State) {
        eveData.toggledModuleState(module.type, module.state, toggledState)?.let { state ->
            setModulesStateAction(fit, slotType, group.slotIndices, state)?.let { undoQueue.performAndAppend(it) }
        }
    }
    // Replacing with a null type empties every slot of the group.
    val clear = { replaceModulesAction(fit, slotType, group.slotIndices, null)?.let { undoQueue.performAndAppend(it) }; Unit }
    val contextActions = listOf(
        SlotContextAction.showInfo(windowManager, module),
        SlotContextAction.separator,
        SlotContextAction.cutToClipboard(clipboard, clear) { module.type.name },
        SlotContextAction.copyToClipboard(clipboard) { module.type.name },
        SlotContextAction.pasteModule(clipboard, slotType) { fitModule(it, false) },
        SlotContextAction.separator,
        SlotContextAction.clear(clear),
        SlotContextAction.toggleModuleState("Toggle Active", Key.T) { toggle(Module.State.ACTIVE) },
        SlotContextAction.toggleModuleState("Toggle Online", Key.O) { toggle(Module.State.ONLINE) },
        SlotContextAction.toggleModuleState("Toggle Overload", Key.H) { toggle(Module.State.OVERLOADED) },
        SlotContextAction(if (slotGroupsState.groupWeapons) "Ungroup Weapons" else "Group Weapons") {
            // Flips weapon grouping; ModuleRackSection regroups the rack on its next composition.
            slotGroupsState.groupWeapons = !slotGroupsState.groupWeapons
        },
        SlotContextAction.addToCargo(undoQueue, fit, module.type),
    ) + mutationActions + listOf(
        SlotContextAction.separator,
        editPriceOverrideAction,
    )
    val tournamentRules = IxlavikContext.tournaments.activeRules
    // The tournament message is shown only when the fit itself reports no illegal fitting reason,
    // which takes precedence.
    val tournamentIllegality = if (eveData.isModuleLegal(tournamentRules, module.type, fit.ship.type, fit.isFlagship)) null
        else "${module.type.name} is illegal in the active tournament"
    // Carousel shortcuts pass animate = true. The selector, paste and mutation actions pass false.
    SlotRow(
        modifier = Modifier.testTag(testTag),
        keyboardShortcuts = Modifier.carouselShortcuts(carousel, module.type) { fitModule(it, true) },
        contextActions = contextActions,
        illegalFittingReason = module.illegalFittingReason ?: tournamentIllegality,
        editorRow = { onEditingCompleted ->
            selector.content(carousel, { fitModule(it, false); onEditingCompleted() }, onEditingCompleted)
        },
        slotContent = { ModuleSlotContent(module, group.slotIndices.size, carousel) { toggle(Module.State.ACTIVE) } },
    )
}

/**
 * The row of the charges loaded into the modules of a group of slots.
 */
@Composable
private fun GridScope.ChargeSlotRow(fit: Fit, group: ModuleSlotGroup, module: Module) {
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    val tournamentRules = IxlavikContext.tournaments.activeRules
    // The charge choices depend on the module type and the active tournament rules.
    val carousel = rememberChargeCarousel(module.type, tournamentRules)
    // The charge shown is the one in the group's first fitted module.
    val charge = module.loadedCharge
    // Sets the charge in every slot of the group, and a null type unloads it. Shortcut edits join
    // the carousel animation into the same undo step.
    val setCharge = remember(fit, group, undoQueue) {
        { type: ChargeType?, animate: Boolean ->
            setModulesChargeAction(fit, group.slotType, group.slotIndices, type)?.let {
                undoQueue.performAndAppend(undoRedoTogether(it, triggerDesktopCarouselAnimation.takeIf { animate }))
            }
            Unit
        }
    }
    val autoSuggest = IxlavikContext.autoSuggest.rememberForChargeTypes(module.type)
    // Null unless a charge is loaded and the active rules reject it for this module type.
    val tournamentIllegality = charge?.type?.takeIf { !IxlavikContext.eveData.isChargeLegal(tournamentRules, it, module.type) }
        ?.let { "${it.name} is illegal in the active tournament" }
    SlotRow(
        modifier = Modifier.testTag(TestTags.FitEditor.chargeRow(group.slotType, group.slotIndices.first())),
        keyboardShortcuts = Modifier.carouselShortcuts(carousel, charge?.type) { setCharge(it, true) },
        contextActions = listOf(SlotContextAction.clear { setCharge(null, false) }),
        illegalFittingReason = tournamentIllegality,
        editorRow = { onEditingCompleted ->
            ItemSelectorRow(
                onItemSelected = { type: ChargeType -> setCharge(type, false); onEditingCompleted() },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = autoSuggest,
                itemTypeToText = ChargeType::name,
                suggestedItemRow = { type, text -> DefaultSuggestedEveItemTypeContent(type, text) },
                message = "Charge name",
            )
        },
        slotContent = {
            if (charge == null)
                EmptyRowContent(emptyText = "No charge loaded")
            else {
                // Column 0 stays empty because charges have no state dot.
                emptyCell(0)
                cell(1) { TypeIconCellContent(charge) }
                // The name spans columns 2 to 6, and the leading spaces indent it under the module
                // name.
                cell(2, colSpan = 5) { CarouselSlotContent(carousel, charge.type, Modifier.fillMaxWidth(), singleTextOption { "  ${it?.name}" }) }
                PriceCell(charge.type)
            }
        },
    )
}

/**
 * The section of the rack of [slotType] (if the ship has slots of it): a row for each group of
 * slots, and one for the charges of each group whose modules can load them.
 */
@Composable
fun GridScope.ModuleRackSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit, slotType: ModuleSlotType, slotGroupsState: ModuleSlotGroupsState): Int {
    val slots = fit.fitting.slots[slotType]
    // A rack with no slots and nothing fitted produces no rows and returns 0. A rack with used
    // slots is still shown even when it has no slots.
    if ((slots.total <= 0) && (slots.used <= 0)) return 0
    var row = firstRowIndex
    // The title adds usage text after the rack name, styled with the theme's error colour when the
    // usage is not valid.
    val title = buildAnnotatedString {
        append(slotType.displayName())
        appendSectionTitleExtraInfo {
            val (usage, valid) = slots.resourceUseText { value, _ -> value.toInt().toString() }
            append("  ")
            append(withValidUsageStyle(usage, valid, IxlavikTheme.colors.base().errorContent))
        }
    }
    // The title takes the first row; each group row and charge row below takes the next index.
    SectionTitleRow(row++, isFirst, title)

    val groups = moduleGrouping(fit, slotType, slotGroupsState.groupWeapons)
    // The new groups are written after a successful composition rather than during it, indexed by
    // the rack's position in MODULE_RACK_ORDER.
    if (groups != slotGroupsState[slotType])
        SideEffect { slotGroupsState[MODULE_RACK_ORDER.indexOf(slotType)] = groups }
    for (group in groups) {
        inRow(row++) { ModuleSlotRow(fit, group, slotGroupsState) }
        // Finds the module the same way ModuleSlotRow does, so a charge row appears only under a
        // group holding a module.
        val module = group.slotIndices.firstNotNullOfOrNull { fit.modules.slotsInRack(slotType).getOrNull(it) }
        if (module?.type?.canLoadCharges == true)
            inRow(row++) { ChargeSlotRow(fit, group, module) }
    }
    // Rows used by this section. From firstRowIndex 10, a title, 3 groups and 1 charge row end at
    // 15, so it returns 5.
    return row - firstRowIndex
}

/**
 * The when covers every ModuleSlotType, so a new slot type makes this fail to compile until it
 * gets a name.
 */
private fun ModuleSlotType.displayName() = when (this) {
    ModuleSlotType.HIGH -> "High Slots"
    ModuleSlotType.MEDIUM -> "Medium Slots"
    ModuleSlotType.LOW -> "Low Slots"
    ModuleSlotType.RIG -> "Rigs"
}
