package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.input.onMousePress
import compose.widgets.GridScope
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
 * keeps the replaced one's enabled state. Null if nothing changes.
 */
private fun boosterReplacementAction(fit: Fit, slot: Int, newType: BoosterType?): FitEditingAction? {
    val current = fit.boosters.fitted.find { it.type.slot == slot }
    if (current?.type == newType) return null
    val prevType = current?.type
    val enabled = current?.enabled ?: true
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() = replace(newType)

        override fun FittingEngine.ModificationScope.revertEdit() = replace(prevType)

        // The boosters are kept in the order of their slots
        private fun FittingEngine.ModificationScope.replace(type: BoosterType?) {
            fit.boosters.fitted.find { it.type.slot == slot }?.let { removeBooster(fit, it) }
            if (type != null)
                setEnabled(fitBooster(fit, type, fit.boosters.fitted.count { it.type.slot < type.slot }), enabled)
        }
    }
}

private fun toggleBoosterEnabledAction(fit: Fit, slot: Int) = object : FitEditingAction {
    override fun FittingEngine.ModificationScope.performEdit() {
        fit.boosters.fitted.find { it.type.slot == slot }?.let { setEnabled(it, !it.enabled) }
    }

    override fun FittingEngine.ModificationScope.revertEdit() = performEdit()
}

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
    val carousel = rememberBoosterCarousel(booster.type, tournamentRules)
    val windowManager = LocalIxlavikWindowManager.current
    val editPriceOverrideAction = SlotContextAction.rememberEditPriceOverride(booster.type)
    val fitBooster = { type: BoosterType, animate: Boolean ->
        boosterReplacementAction(fit, slot, type)?.let {
            undoQueue.performAndAppend(undoRedoTogether(it, triggerDesktopCarouselAnimation.takeIf { animate }))
        }
        Unit
    }
    val toggleEnabled = { undoQueue.performAndAppend(toggleBoosterEnabledAction(fit, slot)) }
    val autoSuggest = IxlavikContext.autoSuggest.rememberForBoosterTypes(slot).onEmptyQueryReturn { carousel.items }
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
        ),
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
    var row = firstRowIndex
    SectionTitleRow(row++, isFirst, AnnotatedString("Boosters"))
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    fit.boosters.fitted.forEachIndexed { index, booster ->
        inRow(row++) { BoosterSlotRow(fit, booster, index) }
    }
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
    return row - firstRowIndex
}
