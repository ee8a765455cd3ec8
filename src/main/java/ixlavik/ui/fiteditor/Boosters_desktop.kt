/*
 * Builds the boosters section of the fit editor grid and the undoable edits behind it.
 * BoostersSection emits a title row, one BoosterSlotRow per fitted booster and an empty row for
 * adding one, and returns the number of grid rows it used. Each change, whether replacing,
 * clearing, toggling or setting side effects, is a FitEditingAction built here and run through the
 * editor's undo/redo queue. The actions find the booster by its slot each time they run rather
 * than keeping the Booster object, so they still work after undo and redo have refitted it.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.toDecimalWithPrecisionAtMost
import eve.data.types.BoosterType
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Booster
import ixlavik.tournaments.isBoosterLegal
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effects.rememberDisplayedBoosterEffects
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.undoRedoTogether

/**
 * Replaces the booster in [slot] of [fit] (if any) with one of [newType] (none if null), which
 * keeps the replaced one's enabled state; reverting it restores the replaced one's side effects. Null if nothing
 * changes.
 */
private fun boosterReplacementAction(fit: Fit, slot: Int, newType: BoosterType?): FitEditingAction? {
    // Boosters are found by slot; replace removes the slot's booster before fitting another, so
    // each of these edits leaves at most one there.
    val current = fit.boosters.fitted.find { it.type.slot == slot }
    // The same type, or no booster and no new type, yields no action, so no empty undo step is
    // recorded.
    if (current?.type == newType) return null
    val prevType = current?.type
    // A booster put into an empty slot starts enabled; a replacement takes the old one's enabled
    // state, and revert refits the old type with that same flag.
    val enabled = current?.enabled ?: true
    // Captured before the edit so revert can restore them; performEdit gives the new booster no
    // side effects.
    val prevSideEffects = current?.enabledSideEffects.orEmpty()
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() = replace(newType, emptySet())

        override fun FittingEngine.ModificationScope.revertEdit() = replace(prevType, prevSideEffects)

        // The boosters are kept in the order of their slots
        private fun FittingEngine.ModificationScope.replace(type: BoosterType?, sideEffects: Set<BoosterType.SideEffect>) {
            // The old booster is removed first, then the insert index counts the remaining
            // boosters in lower slots: with boosters in slots 1 and 3, a slot 2 booster gets index
            // 1 and lands between them.
            fit.boosters.fitted.find { it.type.slot == slot }?.let { removeBooster(fit, it) }
            if (type != null) fitBooster(fit, type, fit.boosters.fitted.count { it.type.slot < type.slot }).let {
                // Both settings are applied to the booster that fitBooster returns, after it is in
                // the fit.
                setEnabled(it, enabled)
                setEnabledSideEffects(it, sideEffects)
            }
        }
    }
}

/**
 * Toggling is its own inverse, so revert runs performEdit again; if the slot is empty when it
 * runs, nothing happens.
 */
private fun toggleBoosterEnabledAction(fit: Fit, slot: Int) = object : FitEditingAction {
    override fun FittingEngine.ModificationScope.performEdit() {
        fit.boosters.fitted.find { it.type.slot == slot }?.let { setEnabled(it, !it.enabled) }
    }

    override fun FittingEngine.ModificationScope.revertEdit() = performEdit()
}

/**
 * Applies, of the side effects of the booster in [slot] of [fit], the [sideEffects]. Null if nothing changes.
 */
private fun setBoosterSideEffectsAction(fit: Fit, slot: Int, sideEffects: Set<BoosterType.SideEffect>): FitEditingAction? {
    // Null when the slot is empty or the set is unchanged, so choosing the state already in effect
    // adds no undo step.
    val old = fit.boosters.fitted.find { it.type.slot == slot }?.enabledSideEffects
    if ((old == null) || (old == sideEffects)) return null
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() = set(sideEffects)

        override fun FittingEngine.ModificationScope.revertEdit() = set(old)

        /**
         * Looks the booster up at run time, since undo and redo may have replaced the object.
         */
        private fun FittingEngine.ModificationScope.set(value: Set<BoosterType.SideEffect>) {
            fit.boosters.fitted.find { it.type.slot == slot }?.let { setEnabledSideEffects(it, value) }
        }
    }
}

/**
 * An item, checked while it's applied, for each side effect of [booster] (naming the attribute it penalizes and by how
 * much), and items that apply all and none of them; [setSideEffects] applies the given ones.
 */
private fun sideEffectActions(booster: Booster, setSideEffects: (Set<BoosterType.SideEffect>) -> Unit): List<SlotContextAction> {
    val sideEffects = booster.type.sideEffects
    // A booster without side effects adds no items, not even the separator.
    if (sideEffects.isEmpty()) return emptyList()
    val eveData = IxlavikContext.eveData
    val enabled = booster.enabledSideEffects
    // Order: a separator, one item per side effect in the type's order, then enable all and
    // disable all. Each label shows the booster type's value of the attribute named by the first
    // modifier of the side effect's effect, with at most one decimal place.
    return listOf(SlotContextAction.separator) + sideEffects.map { sideEffect ->
        val penaltyAttribute = eveData.attributes[eveData.effects[sideEffect.effectId].modifiers.first().modifyingAttributeId]
        // Only applied effects carry the check icon; clicking toggles that one effect in the
        // applied set, so with {A} applied, clicking B asks for {A, B}.
        SlotContextAction(
            displayName = "${sideEffect.penalizedAttribute.name} ${booster.type.attributeValue(penaltyAttribute).toDecimalWithPrecisionAtMost(1)}%",
            icon = ComposableSingletons_Boosters_desktop.checkIcon.takeIf { sideEffect in enabled },
        ) { setSideEffects(if (sideEffect in enabled) enabled - sideEffect else enabled + sideEffect) }
    } + listOf(
        SlotContextAction("Enable All Side Effects", ComposableSingletons_Boosters_desktop.enableAllIcon, enabled = enabled.size < sideEffects.size) {
            // Offered only while fewer effects are applied than the type has; passes the whole
            // list as a set.
            setSideEffects(sideEffects.toSet())
        },
        SlotContextAction("Disable All Side Effects", ComposableSingletons_Boosters_desktop.disableAllIcon, enabled = enabled.isNotEmpty()) {
            // Offered only while at least one side effect is applied.
            setSideEffects(emptySet())
        },
    )
}

/**
 * A selector for typing a booster name: suggestions come from autoSuggest, and choosing one calls
 * onBoosterSelected while cancelling calls onEditingCancelled.
 */
@Composable
private fun GridScope.GridRowScope.BoosterSelectorRow(
    autoSuggest: suspend (String) -> List<BoosterType>,
    onBoosterSelected: (BoosterType) -> Unit,
    onEditingCancelled: () -> Unit,
) = ItemSelectorRow(
    onItemSelected = onBoosterSelected,
    onEditingCancelled = onEditingCancelled,
    autoSuggest = autoSuggest,
    itemTypeToText = BoosterType::name,
    suggestedItemRow = ComposableSingletons_Boosters_desktop.boosterItemRow,
    message = "Booster name",
)

@Composable
private fun GridScope.BoosterSlotRow(fit: Fit, booster: Booster, index: Int) {
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    val slot = booster.type.slot
    val tournamentRules = IxlavikContext.tournaments.activeRules
    // Built from the booster's type and the active tournament rules; its items also serve as the
    // suggestions for an empty query below.
    val carousel = rememberBoosterCarousel(booster.type, tournamentRules)
    val windowManager = LocalIxlavikWindowManager.current
    val editPriceOverrideAction = SlotContextAction.rememberEditPriceOverride(booster.type)
    // Shared by the carousel shortcuts (animate true, which puts triggerDesktopCarouselAnimation
    // in the same undo step) and the selector (animate false); the trailing Unit makes the lambda
    // return Unit whether or not an action was made.
    val fitBooster = { type: BoosterType, animate: Boolean ->
        boosterReplacementAction(fit, slot, type)?.let {
            undoQueue.performAndAppend(undoRedoTogether(it, triggerDesktopCarouselAnimation.takeIf { animate }))
        }
        Unit
    }
    // Used both by the context menu item and by a press on the enabled-state icon.
    val toggleEnabled = { undoQueue.performAndAppend(toggleBoosterEnabledAction(fit, slot)) }
    // Suggestions are limited to boosters of this slot; an empty query returns the carousel's
    // items instead.
    val autoSuggest = IxlavikContext.autoSuggest.rememberForBoosterTypes(slot).onEmptyQueryReturn { carousel.items }
    // Context menu order: info, separator, clear, toggle, add to cargo, separator, price override,
    // then the side-effect items with their own leading separator. The fit's own illegal fitting
    // reason takes precedence, and only when it is null is the tournament legality checked. The
    // press on the enabled icon is consumed so it does not also reach the row.
    SlotRow(
        modifier = Modifier.testTag(TestTags.FitEditor.boosterRow(index)),
        keyboardShortcuts = Modifier.carouselShortcuts(carousel, booster.type) { fitBooster(it, true) },
        contextActions = listOf(
            SlotContextAction.showInfo(windowManager, booster),
            SlotContextAction.separator,
            SlotContextAction.clear { boosterReplacementAction(fit, slot, null)?.let { undoQueue.performAndAppend(it) } },
            SlotContextAction.toggleEnabledState(toggleEnabled),
            SlotContextAction.addToCargo(undoQueue, fit, booster.type),
            SlotContextAction.separator,
            editPriceOverrideAction,
        ) + sideEffectActions(booster) { sideEffects ->
            setBoosterSideEffectsAction(fit, slot, sideEffects)?.let { undoQueue.performAndAppend(it) }
        },
        illegalFittingReason = booster.illegalFittingReason
            ?: if (IxlavikContext.eveData.isBoosterLegal(tournamentRules, booster.type)) null else "${booster.type.name} is illegal in the active tournament",
        editorRow = { onEditingCompleted ->
            BoosterSelectorRow(autoSuggest, { fitBooster(it, false); onEditingCompleted() }, onEditingCompleted)
        },
        slotContent = {
            cell(0) { Icons.ItemEnabledState(booster.enabled, Modifier.onMousePress(consumeEvent = true) { toggleEnabled() }) }
            cell(1) { TypeIconCellContent(booster) }
            cell(2, colSpan = 3) { CarouselSlotContent(carousel, booster.type, Modifier.fillMaxWidth(), singleTextOption()) }
            cell(5) { Text(booster.type.slotName()) }
            cell(6) { ItemEffectsCell(rememberDisplayedBoosterEffects(booster)) }
            PriceCell(booster.type)
        },
    )
}

/**
 * The boosters section: a row for each booster, and an empty row to add one.
 */
@Composable
fun GridScope.BoostersSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // row is the next free grid row; each emitted row post-increments it.
    var row = firstRowIndex
    SectionTitleRow(row++, isFirst, AnnotatedString("Boosters"))
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    // index counts boosters, not grid rows, and feeds the row's test tag.
    fit.boosters.fitted.forEachIndexed { index, booster ->
        inRow(row++) { BoosterSlotRow(fit, booster, index) }
    }
    // The add row suggests boosters of every slot; the chosen type's slot decides where it goes,
    // so picking one for an occupied slot replaces that slot's booster.
    inRow(row++) {
        SlotRow(
            modifier = Modifier.testTag("booster-row-empty"),
            editorRow = { onEditingCompleted ->
                BoosterSelectorRow(
                    IxlavikContext.autoSuggest.boosterTypes,
                    { type -> boosterReplacementAction(fit, type.slot, type)?.let { undoQueue.performAndAppend(it) }; onEditingCompleted() },
                    onEditingCompleted,
                )
            },
            slotContent = ComposableSingletons_Boosters_desktop.emptyBoosterSlotRow,
        )
    }
    // Rows used: the title, one per booster and the add row; for example, two boosters give 4.
    return row - firstRowIndex
}
