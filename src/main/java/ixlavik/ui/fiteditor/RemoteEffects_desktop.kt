/*
 * Builds the fit editor sections for remote effects of the command, hostile and friendly kinds.
 * Each section lists the fits projecting on the edited fit, then, for hostile and friendly kinds,
 * the modules and drone groups held in an auxiliary fit that stands for effects projected by no
 * fit, and ends with an empty row to add one. Fit-level edits go through the kind's
 * RemoteEffectFitActions object, which routes to the engine's add and remove calls for that kind.
 * Edits to auxiliary items are FitEditingAction objects whose perform and revert look the item up
 * again by slot or index every time they run. Every edit is appended to the fit editor's undo/redo
 * queue.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.EveData
import eve.data.types.DroneType
import eve.data.types.ModuleOrDroneType
import eve.data.types.ModuleType
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.items.EveItem
import ixlavik.fitting.items.Module
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effects.rememberDisplayedRemoteEffects
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.autoSuggest
import ixlavik.utils.filterResults
import ixlavik.utils.parseItemWithAmountText
import ixlavik.utils.plus
import ixlavik.utils.undoRedoTogether
import ixlavik.utils.withAmount

/**
 * The source fit and enabled state of a remote effect, by which it's added again.
 */
data class RemoteEffectInfo(val fitHandle: FitHandle, val isEnabled: Boolean)

/**
 * What the user picks to add as a remote effect: a fit, or a module or drones projected by no fit.
 */
sealed interface RemoteEffectSelection {
    /**
     * A fit chosen as the source of a remote effect.
     */
    class Fit(val fitHandle: FitHandle) : RemoteEffectSelection
    class Module(val moduleType: ModuleType) : RemoteEffectSelection
    /**
     * Drones chosen together with the amount parsed from the typed text.
     */
    class Drone(val droneType: DroneType, val amount: Int) : RemoteEffectSelection
}

/**
 * Binds the shared remote-effect actions to the command list and the engine's command add and
 * remove calls. The auxiliary entry is excluded, so it never appears as a fit row.
 */
object CommandEffectFitActions : RemoteEffectFitActions() {
    override val Fit.effects get() = remoteEffects.command.allExcludingAuxiliary
    override fun FittingEngine.ModificationScope.addRemoteEffect(targetFit: Fit, sourceFit: Fit, slotIndex: Int) = addCommandEffect(targetFit, sourceFit, slotIndex)
    override fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect) = removeCommandEffect(remoteEffect.target, remoteEffect)
}

/**
 * The same binding for hostile effects.
 */
object HostileEffectFitActions : RemoteEffectFitActions() {
    override val Fit.effects get() = remoteEffects.hostile.allExcludingAuxiliary
    override fun FittingEngine.ModificationScope.addRemoteEffect(targetFit: Fit, sourceFit: Fit, slotIndex: Int) = addHostileEffect(targetFit, sourceFit, slotIndex)
    override fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect) = removeHostileEffect(remoteEffect.target, remoteEffect)
}

/**
 * The same binding for friendly effects.
 */
object FriendlyEffectFitActions : RemoteEffectFitActions() {
    override val Fit.effects get() = remoteEffects.friendly.allExcludingAuxiliary
    override fun FittingEngine.ModificationScope.addRemoteEffect(targetFit: Fit, sourceFit: Fit, slotIndex: Int) = addFriendlyEffect(targetFit, sourceFit, slotIndex)
    override fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect) = removeFriendlyEffect(remoteEffect.target, remoteEffect)
}

/**
 * The kinds of remote effects, with the modules and drones (projected by no fit) of the kind.
 */
enum class RemoteEffectKind(
    val title: String,
    val fitActions: RemoteEffectFitActions,
    val isOfKind: ((EveData, ModuleOrDroneType) -> Boolean)?,
) {
    /**
     * With no classifier, command sections list only fits and suggest only fits; no module or
     * drone rows are built.
     */
    Command("Command Fits", CommandEffectFitActions, null),
    /**
     * Hostile rows and suggestions are limited to what EveData classifies as offensive.
     */
    Hostile("Hostile Effects", HostileEffectFitActions, EveData::isOffensive),
    /**
     * Friendly rows and suggestions are limited to what EveData classifies as assistive.
     */
    Friendly("Friendly Effects", FriendlyEffectFitActions, EveData::isAssistive),
}

/**
 * The modules a fit can have projected on it by no fit, in each rack.
 */
private const val MAX_MODULE_EFFECTS_PER_RACK = 8

/**
 * There is no room for another module effect of [slotType].
 */
class NoRoomForModuleEffectException(val slotType: eve.data.ModuleSlotType) : Exception("No room for another $slotType module effect")

/**
 * Projects an active module of [moduleType] on [fit]; throws [NoRoomForModuleEffectException] if
 * there is no room for it.
 */
fun EveData.addModuleEffectAction(fit: Fit, moduleType: ModuleType): FitEditingAction {
    /**
     * The auxiliary fit's rack for the module's slot type, or an empty list when there is no
     * auxiliary effect yet.
     */
    val rack = fit.remoteEffects.auxiliaryEffect?.source?.modules?.slotsInRack(moduleType.slotType).orEmpty()
    /**
     * Uses the first empty slot, or else appends after the last one. For example, [A, null, B]
     * gives 1, [A, B] gives 2 and an empty rack gives 0.
     */
    val slotIndex = rack.indexOf(null).takeIf { it >= 0 } ?: rack.size
    /**
     * Index 8 or above is refused, so a rack holds at most 8 modules; with 8 filled slots the
     * index is 8 and the call throws.
     */
    if (slotIndex >= MAX_MODULE_EFFECTS_PER_RACK)
        throw NoRoomForModuleEffectException(moduleType.slotType)
    /**
     * The slot index is fixed when the action is created, so redo fits the module into the same
     * slot again.
     */
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            // The module is always fitted in the active state.
            setState(fitModule(auxiliaryFitOf(fit), moduleType, slotIndex), Module.State.ACTIVE)
        }

        // Undo removes whatever module sits in the slot chosen above.
        override fun FittingEngine.ModificationScope.revertEdit() = removeModule(auxiliaryFitOf(fit), moduleType.slotType, slotIndex)
    }
}

/**
 * Projects [amount] active drones of [droneType] on this fit.
 */
fun Fit.addDroneEffectAction(droneType: DroneType, amount: Int): FitEditingAction {
    // Keeps the receiver under a name, because inside the object expression this refers to the
    // action.
    val fit = this
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            // The new drone group starts active.
            setActive(auxiliaryFitOf(fit).addDroneGroup(droneType, amount), true)
        }

        /**
         * Undo removes the auxiliary fit's last drone group, taking it to be the group performEdit
         * added.
         */
        override fun FittingEngine.ModificationScope.revertEdit() = auxiliaryFitOf(fit).let { removeDroneGroup(it, it.drones.all.last()) }
    }
}

/**
 * Edits an item projected on [fit] by no fit, found again by [find] (in the fit holding them).
 */
private fun <T : EveItem<*>> auxiliaryItemAction(fit: Fit, find: (Fit) -> T?, perform: FittingEngine.ModificationScope.(Fit, T) -> Unit, revert: FittingEngine.ModificationScope.(Fit, T) -> Unit) =
    object : FitEditingAction {
        // The item is looked up anew on each run. If find returns null, the edit does nothing.
        override fun FittingEngine.ModificationScope.performEdit() {
            val auxiliaryFit = auxiliaryFitOf(fit)
            find(auxiliaryFit)?.let { perform(auxiliaryFit, it) }
        }

        // Undo also looks the item up again, because perform may have replaced the object it
        // started from.
        override fun FittingEngine.ModificationScope.revertEdit() {
            val auxiliaryFit = auxiliaryFitOf(fit)
            find(auxiliaryFit)?.let { revert(auxiliaryFit, it) }
        }
    }

/**
 * The row of a fit with an effect on [fit].
 */
@Composable
private fun GridScope.RemoteFitEffectRow(fit: Fit, kind: RemoteEffectKind, index: Int, effect: RemoteEffect, autoSuggest: suspend (String) -> List<FitHandle>) {
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    val windowManager = LocalIxlavikWindowManager.current
    // A source fit without a handle yields null. The row then offers no "Open in New Window"
    // action and shows an empty name before the ship type.
    val handle = runCatching { IxlavikContext.fits.handleOf(effect.source) }.getOrNull()
    val actions = kind.fitActions
    // Toggles the effect at this row's index, not the effect object itself.
    val toggleEnabled = { undoQueue.performAndAppend(actions.toggleRemoteFitEffectEnabledAction(fit, index)) }
    // Tagged by kind and row index, matching the empty row's tag scheme.
    SlotRow(
        modifier = Modifier.testTag("${kind.name.lowercase()}-effect-row-$index"),
        contextActions = listOfNotNull(
            handle?.let { SlotContextAction("Open in New Window", icon = { Icons.OpenInNew() }) { windowManager.openFitInSecondaryWindow(it) } },
            SlotContextAction.separator,
            SlotContextAction.clear { undoQueue.performAndAppend(actions.removeRemoteFitEffectAction(fit, index)) },
            SlotContextAction.toggleEnabledState(toggleEnabled),
        ),
        editorRow = { onEditingCompleted ->
            ItemSelectorRow(
                onItemSelected = { selected: FitHandle ->
                    undoQueue.performAndAppend(undoRedoTogether(actions.addRemoteEffectAction(fit, selected), actions.removeRemoteFitEffectAction(fit, index)))
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = autoSuggest,
                itemTypeToText = FitHandle::name,
                message = "Fit name",
            )
        },
        slotContent = {
            cell(0) { Icons.ItemEnabledState(effect.enabledState.value, Modifier.onMousePress(consumeEvent = true) { toggleEnabled() }) }
            cell(1) { TypeIconCellContent(effect.source.ship) }
            cell(2, colSpan = 3) { Text("${handle?.name ?: ""} (${effect.source.ship.type.name})", maxLines = 1) }
        },
    )
}

/**
 * The row of a module projected on [fit] by no fit.
 */
@Composable
private fun GridScope.ModuleEffectRow(fit: Fit, module: Module) {
    // Remote module rows are changed only through auxiliaryItemAction, addressed by slot type and
    // slot index.
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    val slotType = module.type.slotType
    // Slot type and index are captured now, so later actions find the slot even if the module
    // object has been replaced.
    val slotIndex = module.slotIndex
    val carousel = rememberModuleCarousel(module.fit, module.type)
    // Replacing removes the module in the slot. A non-null type is then fitted there with the old
    // module's state, and null just empties the slot. Undo refits the original type with the state
    // of the module it removes.
    fun replace(type: ModuleType?) = undoQueue.performAndAppend(auxiliaryItemAction(
        fit,
        find = { it.modules.slotsInRack(slotType).getOrNull(slotIndex) },
        perform = { auxiliaryFit, old -> removeModule(auxiliaryFit, slotType, slotIndex); if (type != null) setState(fitModule(auxiliaryFit, type, slotIndex), old.state) },
        revert = { auxiliaryFit, new -> removeModule(auxiliaryFit, slotType, slotIndex); setState(fitModule(auxiliaryFit, module.type, slotIndex), new.state) },
    ))
    // Active or any later state counts as enabled, so an overloaded module also shows as enabled.
    val enabled = module.state >= Module.State.ACTIVE
    // An enabled module goes to ONLINE and any other goes to ACTIVE. Undo restores the state
    // captured at this composition.
    val toggleEnabled = {
        val state = if (enabled) Module.State.ONLINE else Module.State.ACTIVE
        undoQueue.performAndAppend(auxiliaryItemAction(fit, { it.modules.slotsInRack(slotType).getOrNull(slotIndex) }, { _, it -> setState(it, state) }, { _, it -> setState(it, module.state) }))
    }
    // Shortcuts cycle through the carousel by replacing the module, and clearing replaces it with
    // null.
    SlotRow(
        contextActions = listOf(SlotContextAction.clear { replace(null) }, SlotContextAction.toggleEnabledState(toggleEnabled)),
        keyboardShortcuts = Modifier.carouselShortcuts(carousel, module.type) { replace(it) },
        editorRow = { onEditingCompleted ->
            AffectingModuleSelector.content(carousel, { replace(it); onEditingCompleted() }, onEditingCompleted)
        },
        slotContent = {
            cell(0) { Icons.ItemEnabledState(enabled, Modifier.onMousePress(consumeEvent = true) { toggleEnabled() }) }
            cell(1) { TypeIconCellContent(module) }
            cell(2, colSpan = 4) { CarouselSlotContent(carousel, module.type, Modifier.fillMaxWidth(), singleTextOption()) }
            cell(6) { ItemEffectsCell(rememberDisplayedRemoteEffects(fit, module)) }
        },
    )
}

/**
 * The row of drones projected on [fit] by no fit.
 */
@Composable
private fun GridScope.DroneEffectRow(fit: Fit, kind: RemoteEffectKind, index: Int) {
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    // If no drone group exists at this index any more, nothing is drawn.
    val droneGroup = fit.remoteEffects.auxiliaryEffect?.source?.drones?.all?.getOrNull(index) ?: return
    // Groups are looked up by position among all the auxiliary fit's drone groups.
    fun find(auxiliaryFit: Fit) = auxiliaryFit.drones.all.getOrNull(index)
    // A size above zero just resizes the group, and undo sets the old size back. Zero or below
    // removes the group, and undo re-adds it at the same index with its old size and active flag.
    // For size 5, +1 gives 6 and -5 removes it.
    val addAmount = { added: Int ->
        val size = droneGroup.size
        undoQueue.performAndAppend(
            if (size + added > 0)
                auxiliaryItemAction(fit, ::find, { _, it -> setSize(it, size + added) }, { _, it -> setSize(it, size) })
            else
                auxiliaryItemAction(fit, ::find, { auxiliaryFit, it -> removeDroneGroup(auxiliaryFit, it) }, { auxiliaryFit, _ ->
                    setActive(auxiliaryFit.addDroneGroup(droneGroup.type, size, index), droneGroup.active)
                })
        )
    }
    // Swaps the group's type by removing it and re-adding the new type at the same index, keeping
    // its size and active flag. Undo does the reverse with the old type.
    val replace = { type: DroneType ->
        val oldType = droneGroup.type
        undoQueue.performAndAppend(auxiliaryItemAction(fit, ::find, { auxiliaryFit, old ->
            removeDroneGroup(auxiliaryFit, old)
            setActive(auxiliaryFit.addDroneGroup(type, old.size, index), old.active)
        }, { auxiliaryFit, new ->
            removeDroneGroup(auxiliaryFit, new)
            setActive(auxiliaryFit.addDroneGroup(oldType, new.size, index), new.active)
        }))
    }
    // Any kind other than Hostile uses the friendly list. Command sections never reach here
    // because they build no drone rows.
    val modulesAndDrones = if (kind == RemoteEffectKind.Hostile) IxlavikContext.autoSuggest.hostileModulesAndDrones else IxlavikContext.autoSuggest.friendlyModulesAndDrones
    // Limits the selector to drone types, so the chosen item replaces a drone group.
    val autoSuggest = remember(modulesAndDrones) { filterResults(modulesAndDrones) { it is DroneType } }
    // Reads the active flag at click time; undo restores that value.
    val toggleActive = {
        val active = droneGroup.active
        undoQueue.performAndAppend(auxiliaryItemAction(fit, ::find, { _, it -> setActive(it, !active) }, { _, it -> setActive(it, active) }))
    }
    SlotRow(
        contextActions = listOf(
            SlotContextAction.clear { addAmount(-droneGroup.size) },
            SlotContextAction.addOneItem(addAmount),
            SlotContextAction.removeOneItem(addAmount, deleteOnZeroAmount = true),
            SlotContextAction.toggleEnabledState(toggleActive),
        ),
        editorRow = { onEditingCompleted ->
            ItemSelectorRow(
                onItemSelected = { type: ModuleOrDroneType -> replace(type as DroneType); onEditingCompleted() },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = autoSuggest,
                itemTypeToText = ModuleOrDroneType::name,
                message = "Drone name",
            )
        },
        slotContent = {
            cell(0) { Icons.ItemEnabledState(droneGroup.active, Modifier.onMousePress(consumeEvent = true) { toggleActive() }) }
            cell(1) { TypeIconCellContent(droneGroup) }
            cell(2, colSpan = 4) { Text(droneGroup.type.name.withAmount(droneGroup.size), maxLines = 1) }
            cell(6) { ItemEffectsCell(rememberDisplayedRemoteEffects(fit, droneGroup)) }
        },
    )
}

/**
 * The row where the user adds a remote effect of [kind]: a fit or, for hostile and friendly
 * effects, a module or drones.
 */
@Composable
private fun GridScope.EmptyRemoteEffectRow(fit: Fit, kind: RemoteEffectKind, fitsAutoSuggest: suspend (String) -> List<FitHandle>) {
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    val dialogs = LocalStandardDialogs.current
    // Remembered per queue, kind, fit and dialogs, so a change to any of them builds a new
    // handler.
    val handler = remember(undoQueue, kind, fit, dialogs) { RemoteEffectSelectionHandler(undoQueue, kind.fitActions, fit, dialogs) }
    // Command effects suggest only fits. Hostile and friendly effects combine fit suggestions with
    // that kind's modules and drones.
    val autoSuggest: suspend (String) -> List<Any> = when (kind) {
        RemoteEffectKind.Command -> fitsAutoSuggest
        RemoteEffectKind.Hostile -> fitsAutoSuggest + IxlavikContext.autoSuggest.hostileModulesAndDrones
        RemoteEffectKind.Friendly -> fitsAutoSuggest + IxlavikContext.autoSuggest.friendlyModulesAndDrones
    }
    // Holds the amount parsed from the latest typed text, starting at 1, and is used only when a
    // drone type is chosen.
    val amount = remember { mutableIntStateOf(1) }
    SlotRow(
        modifier = Modifier.testTag("${kind.name.lowercase()}-effect-row-empty"),
        editorRow = { onEditingCompleted ->
            ItemSelectorRow(
                onItemSelected = { selected: Any ->
                    handler(
                        when (selected) {
                            is FitHandle -> RemoteEffectSelection.Fit(selected)
                            is ModuleType -> RemoteEffectSelection.Module(selected)
                            else -> RemoteEffectSelection.Drone(selected as DroneType, amount.intValue)
                        }
                    )
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = autoSuggest,
                itemNameFromText = { parseItemWithAmountText(null, it).itemName },
                onTextEntered = { amount.intValue = parseItemWithAmountText(null, it).amount },
                itemTypeToText = { (it as? FitHandle)?.name ?: (it as ModuleOrDroneType).name },
                message = if (kind == RemoteEffectKind.Command) "Fit name" else "Fit, module or drone name",
            )
        },
        slotContent = { EmptyRowContent(emptyText = "Empty ${kind.title.lowercase()} slot") },
    )
}

/**
 * The section of the remote effects of [kind] on [fit]: a row for each fit, module and drone group,
 * and an empty row to add one.
 */
@Composable
fun GridScope.RemoteEffectsSection(firstRowIndex: Int, fit: Fit, kind: RemoteEffectKind): Int {
    var row = firstRowIndex
    // The section title is never drawn as the grid's first section.
    SectionTitleRow(row++, false, AnnotatedString(kind.title))
    val fits = IxlavikContext.fits
    val handles = fits.handles
    // Leaves out handles whose fit is the edited fit, so a fit is not offered as its own source.
    // Handles whose engine fit can't be obtained compare as null and stay in the list.
    val fitsAutoSuggest = remember(handles, fit) {
        autoSuggest(handles.filter { runCatching { fits.engineFitOf(it) }.getOrNull() != fit }, 1, FitHandle::name)
    }
    // One row per source fit, addressed by its index in the kind's effect list.
    with(kind.fitActions) { fit.effects }.forEachIndexed { index, effect ->
        inRow(row++) { RemoteFitEffectRow(fit, kind, index, effect, fitsAutoSuggest) }
    }
    val auxiliaryFit = fit.remoteEffects.auxiliaryEffect?.source
    // Module and drone rows exist only for kinds with a classifier, and only once an auxiliary fit
    // exists.
    if ((kind.isOfKind != null) && (auxiliaryFit != null)) {
        val eveData = IxlavikContext.eveData
        // Only the auxiliary modules that this kind's classifier accepts get a row.
        for (module in auxiliaryFit.modules.all.filter { kind.isOfKind(eveData, it.type) })
            inRow(row++) { ModuleEffectRow(fit, module) }
        // The index is the position among all drone groups, not among the shown ones, which is
        // what DroneEffectRow's lookup expects.
        auxiliaryFit.drones.all.forEachIndexed { index, droneGroup ->
            if (kind.isOfKind(eveData, droneGroup.type))
                inRow(row++) { DroneEffectRow(fit, kind, index) }
        }
    }
    // The row for adding an effect is always last.
    inRow(row++) { EmptyRemoteEffectRow(fit, kind, fitsAutoSuggest) }
    // Rows used. A title, 2 fits, 1 module, no drones and the empty row make 5.
    return row - firstRowIndex
}
