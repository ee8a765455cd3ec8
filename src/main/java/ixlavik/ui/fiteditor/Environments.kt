/*
 * Builds the fit editor's environment section: a title row, one row per environment the fit is in,
 * and a trailing empty row to add one. Each row turns a chosen suggestion, left/right carousel
 * keys or the clear context action into a FitEditingAction appended to the editor's undo queue.
 * Changes made with the carousel keys also bundle the carousel animation trigger into the same
 * undo entry.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.widgets.GridScope
import eve.data.types.EnvironmentType
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.fiteditor.effects.rememberDisplayedAppliedEffects
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.undoRedoTogether

/**
 * Replaces the environment at [index] of [fit] (a new one at the end if there's none) with one of
 * [newType] (none if null). Null if nothing changes.
 */
private fun environmentReplacementAction(fit: Fit, index: Int, newType: EnvironmentType?): FitEditingAction? {
    // Null when no environment exists at the index, which is the case for the trailing empty row.
    val prevType = fit.environments.getOrNull(index)?.type
    // No action when the type is unchanged, including clearing an empty row, where both types are
    // null.
    if (prevType == newType) return null
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() = replace(newType)

        override fun FittingEngine.ModificationScope.revertEdit() = replace(prevType)

        /**
         * Perform and revert share this helper with the new and previous types. It removes
         * whatever environment occupies the index, then adds the type at that index, so the
         * position is kept.
         */
        private fun FittingEngine.ModificationScope.replace(type: EnvironmentType?) {
            fit.environments.getOrNull(index)?.let { removeEnvironment(fit, it) }
            if (type != null)
                fit.addEnvironment(type, index)
        }
    }
}

@Composable
private fun GridScope.EnvironmentRow(fit: Fit, index: Int) {
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    val environment = fit.environments.getOrNull(index)
    // The animate flag is true only for carousel key changes. Otherwise null is passed in place of
    // the animation trigger.
    val replace = { type: EnvironmentType?, animate: Boolean ->
        environmentReplacementAction(fit, index, type)?.let {
            undoQueue.performAndAppend(undoRedoTogether(it, triggerDesktopCarouselAnimation.takeIf { animate }))
        }
        Unit
    }
    val editorRow: @Composable GridScope.GridRowScope.(() -> Unit) -> Unit = { onEditingCompleted ->
        ItemSelectorRow(
            onItemSelected = { type: EnvironmentType -> replace(type, false); onEditingCompleted() },
            onEditingCancelled = onEditingCompleted,
            autoSuggest = IxlavikContext.autoSuggest.environmentTypes,
            itemTypeToText = EnvironmentType::name,
            suggestedItemRow = ComposableSingletons_Environments.environmentItemRow,
            message = "Environment name",
        )
    }
    // The empty row has a fixed test tag, since there is at most one.
    if (environment == null) {
        SlotRow(modifier = Modifier.testTag("environment-row-empty"), editorRow = editorRow, slotContent = ComposableSingletons_Environments.emptyEnvironmentSlotRow)
        return
    }
    // The carousel depends on the current type and the active tournament rules.
    val carousel = rememberEnvironmentCarousel(environment.type, IxlavikContext.tournaments.activeRules)
    val windowManager = LocalIxlavikWindowManager.current
    // Arrow keys replace the environment with animation. Clearing from the context menu does not
    // animate.
    SlotRow(
        modifier = Modifier.testTag("environment-row-$index"),
        keyboardShortcuts = Modifier.carouselShortcuts(carousel, environment.type) { replace(it, true) },
        contextActions = listOf(
            SlotContextAction.showInfo(windowManager, environment),
            SlotContextAction.separator,
            SlotContextAction.clear { replace(null, false) },
        ),
        editorRow = editorRow,
        slotContent = {
            emptyCell(0)
            cell(1) { TypeIconCellContent(environment) }
            cell(2, colSpan = 4) { CarouselSlotContent(carousel, environment.type, Modifier.fillMaxWidth(), singleTextOption()) }
            cell(6) { ItemEffectsCell(rememberDisplayedAppliedEffects(environment)) }
        },
    )
}

/**
 * The environments section: a row for each environment the fit is in, and an empty row to add one.
 */
@Composable
fun GridScope.EnvironmentsSection(firstRowIndex: Int, fit: Fit): Int {
    var row = firstRowIndex
    SectionTitleRow(row++, false, AnnotatedString("Environment"))
    // The range is inclusive, adding one empty row. For example, one environment gives two slot
    // rows plus the title row, so 3 is returned.
    for (index in 0..fit.environments.size)
        inRow(row++) { EnvironmentRow(fit, index) }
    return row - firstRowIndex
}
