/*
 * Builds the fit editor's tactical mode section, a title row and one slot row placed from
 * firstRowIndex, and returns how many grid rows it used. The slot row shows the current mode's
 * icon, a carousel of the ship type's modes and the mode's applied effects. The row's keyboard
 * shortcuts and its item selector both change the mode through the remembered tactical mode
 * actions.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.widgets.GridScope
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.effects.rememberDisplayedAppliedEffects
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.onEmptyQueryReturn

/**
 * The tactical mode section of a fit of a tactical destroyer (none for other ships).
 */
@Composable
fun GridScope.TacticalModeSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // Returning 0 rows lets the caller place its next section at the same index when the fit has
    // no tactical mode.
    val tacticalMode = fit.tacticalMode ?: return 0
    var row = firstRowIndex
    // row++ passes the current index and then advances it, so with firstRowIndex 5 the title goes
    // in row 5 and the slot in row 6.
    SectionTitleRow(row++, isFirst, AnnotatedString("Tactical Mode"))
    inRow(row++) {
        val actions = rememberTacticalModeActions(fit, triggerCarouselAnimationAction = triggerDesktopCarouselAnimation)
        val shipType = fit.ship.type
        val carousel = rememberTacticalModeCarousel(shipType)
        // The suggestions are keyed on the ship type and the carousel, so they are rebuilt only
        // when one of these changes; an empty query lists the carousel's items.
        val autoSuggest = remember(shipType, carousel) { IxlavikContext.autoSuggest.tacticalModes(shipType).onEmptyQueryReturn { carousel.items } }
        val windowManager = LocalIxlavikWindowManager.current
        SlotRow(
            modifier = Modifier.testTag("tactical-mode-row"),
            keyboardShortcuts = Modifier.carouselShortcuts(carousel, tacticalMode.type) { actions.setTacticalMode(it, true) },
            contextActions = listOf(SlotContextAction.showInfo(windowManager, tacticalMode)),
            editorRow = { onEditingCompleted ->
                ItemSelectorRow(
                    onItemSelected = { actions.setTacticalMode(it); onEditingCompleted() },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = autoSuggest,
                    itemTypeToText = ::tacticalModeSlotText,
                    suggestedItemRow = ComposableSingletons_TacticalModes_desktop.tacticalModeItem,
                    message = "Tactical mode",
                )
            },
            slotContent = {
                emptyCell(0)
                cell(1) { TacticalModeSlotIcon(tacticalMode.type) }
                cell(2, colSpan = 4) { CarouselSlotContent(carousel, tacticalMode.type, Modifier.fillMaxWidth(), ::tacticalModeSlotText) }
                cell(6) { ItemEffectsCell(rememberDisplayedAppliedEffects(tacticalMode)) }
            },
        )
    }
    // Two rows whenever a tactical mode exists, for example 7 - 5.
    return row - firstRowIndex
}
