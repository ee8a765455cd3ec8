/*
 * Renders the implants section of the desktop fit editor as grid rows: a title, one row per fitted
 * implant, and a trailing empty row. Each fitted row builds a carousel of alternatives,
 * context-menu actions, keyboard shortcuts and a tournament legality message, then hands them to
 * SlotRow. Its editor is an ImplantSelectorRow whose suggestions come from rememberAutoSuggest,
 * narrowed by withActiveTournamentRules. The empty row accepts both single implants and implant
 * sets, while a filled row only replaces its own implant. ImplantSection passes a running row
 * index to each row through localRowIndex and returns how many rows it used.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString

import compose.input.MouseButton
import compose.input.onMousePress
import compose.widgets.GridScope
import compose.widgets.localRowIndex

import eve.data.EveItemType
import eve.data.ImplantSet
import eve.data.types.ImplantType

import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Implant
import ixlavik.tournaments.isImplantLegal
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effects.rememberDisplayedImplantEffects
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.AutoSuggest
import ixlavik.utils.filterResults
import ixlavik.utils.LocalCompositionCounters
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.plus

/**
 * With a null receiver (the empty row), suggestions join implant sets and implant types of every
 * slot. Otherwise only types for the receiver's slot are suggested, and an empty query yields the
 * carousel's items.
 */
@Composable
private fun ImplantType?.rememberAutoSuggest(carousel: Carousel<ImplantType>?): AutoSuggest<Any> {
	val implantType = this

	return if (implantType == null) {
		IxlavikContext.autoSuggest.implantSets + IxlavikContext.autoSuggest.implantTypes
	} else {
		// This bare expression enforces a precondition: a non-null implant type must come with a
		// carousel, or a NullPointerException is thrown here.
		carousel!!
		val implantTypeAutoSuggest =
			IxlavikContext.autoSuggest.rememberForImplantTypes(implantType.slot)

		// Keyed on both inputs, so the wrapped suggester is rebuilt only when the slot's suggester
		// or the carousel changes.
		remember(implantTypeAutoSuggest, carousel) {
			implantTypeAutoSuggest.onEmptyQueryReturn {
				carousel.items
			}
		}
	}
}

/**
 * Returns this [AutoSuggest], filtered to only the implants and implant sets
 * that are legal in the currently active tournament.
 *
 * When no tournament is active, this [AutoSuggest] is returned unchanged.
 */
@Composable
private fun AutoSuggest<Any>.withActiveTournamentRules(): AutoSuggest<Any> {
	val rules = IxlavikContext.tournaments.activeRules

	return if (rules == null) {
		this
	} else {
		remember(this, rules) {
			val data = IxlavikContext.eveData

			// An implant set passes only if every implant type in it is legal. Results of any
			// other type are dropped.
			filterResults(this@withActiveTournamentRules) { result ->
				when (result) {
					is ImplantType -> data.isImplantLegal(rules, result)
					is ImplantSet -> result.implantTypes.all { data.isImplantLegal(rules, it) }
					else -> false
				}
			}
		}
	}
}

/**
 * Offers the autosuggest for [currentImplant] or pirate implant set name.
 *
 * [onImplantSelected] fits a single implant when a specific [ImplantType] is chosen.
 * [onImplantSetSelected] fits an [ImplantSet] when a pirate implant set is chosen.
 *
 * [onEditingCancelled] will be invoked when the user decides to cancel their edit.
 */
@Composable
private fun GridScope.GridRowScope.ImplantSelectorRow(
	currentImplant: ImplantType?,
	carousel: Carousel<ImplantType>?,
	onImplantSelected: (ImplantType) -> Unit,
	onImplantSetSelected: (ImplantSet) -> Unit,
	onEditingCancelled: () -> Unit,
) {
	// Tournament filtering runs after rememberAutoSuggest, so the carousel items shown for an
	// empty query are filtered as well.
	val autoSuggest = currentImplant.rememberAutoSuggest(carousel).withActiveTournamentRules()
	val tournamentRules = IxlavikContext.tournaments.activeRules
	val data = IxlavikContext.eveData

	// Each selected entity (ImplantType or ImplantSet) needs to be mapped to
	// its own fitting function, hence why we use a lambda to decide what to do
	val selectItem = remember(onImplantSelected, onImplantSetSelected) {
		{ entity: Any ->
			when (entity) {
				is ImplantType -> onImplantSelected(entity)
				is ImplantSet -> onImplantSetSelected(entity)
				else -> {}
			}
		}
	}

	// Same for text representation
	val displayText = remember {
		{ entity: Any ->
			when (entity) {
				is ImplantType -> entity.name
				is ImplantSet -> entity.displayName
				else -> "Unknown implant"
			}
		}
	}

	// The market-group browser uses itemTypeFilter instead of the autosuggest. With currentImplant
	// null, any slot passes; otherwise an implant whose slotIndex is 3 is offered only when a
	// slot-3 implant is being edited. Autofocus is on only for the empty row.
	ItemSelectorRow(
		onItemSelected = selectItem,
		onEditingCancelled = onEditingCancelled,
		autoSuggest = autoSuggest,
		itemTypeToText = displayText,
		suggestedItemRow = { itemType, _ -> itemType.SuggestionItemContent() },
		message = "Implant or pirate set name",
		groups = with(data.marketGroups) { childrenOf(implants) },
		// Only implants for the current slot that are legal according to the
		// currently active tournament rules are offered
		itemTypeFilter = remember(currentImplant, data, tournamentRules) {
			{ entity: EveItemType ->
				entity is ImplantType &&
					(currentImplant == null || entity.slotIndex == currentImplant.slotIndex) &&
					data.isImplantLegal(tournamentRules, entity)
			}
		},
		autofocus = currentImplant == null,
	)
}

/**
 * Lays out one fitted implant: column 0 toggles the enabled state, column 1 shows the type icon,
 * columns 2 to 4 hold the carousel, column 5 the slot name, column 6 the effects, followed by the
 * price cell.
 */
@Composable
private fun GridScope.GridRowScope.ImplantSlotContent(
	implant: Implant,
	carousel: Carousel<ImplantType>,
	onToggleEnabled: () -> Unit,
) {
	cell(0) {
		// The first handler uses onMousePress's default button and the second adds the middle
		// button; both call onToggleEnabled.
		Icons.ItemEnabledState(
			enabled = implant.enabled,
			modifier = Modifier
				.onMousePress(consumeEvent = true) { onToggleEnabled() }
				.onMousePress(button = MouseButton.Middle, consumeEvent = true) { onToggleEnabled() },
		)
	}

	cell(1) {
		TypeIconCellContent(implant)
	}

	// colSpan 3 covers columns 2, 3 and 4, which is why the next cell is 5.
	cell(2, colSpan = 3) {
		CarouselSlotContent(
			carousel,
			implant.type,
			Modifier.fillMaxWidth(),
			singleTextOption { it.name },
		)
	}

	cell(5) {
		Text(implant.type.slotName())
	}

	cell(6) {
		ItemEffectsCell(rememberDisplayedImplantEffects(implant))
	}

	PriceCell(implant.type)
}

/**
 * Pastes an implant from the clipboard; when [slotIndex] is given, only an
 * implant for that slot is fitted.
 */
private fun SlotContextAction.Companion.pasteImplant(
	clipboard: Clipboard,
	slotIndex: Int?,
	fitImplant: (ImplantType) -> Unit,
): SlotContextAction {
	// The clipboard text is parsed by implantFromClipboardText. With slotIndex set, a mismatched
	// implant is ignored: slotIndex 2 with a slot-5 implant on the clipboard fits nothing.
	return pasteFromClipboard(
		clipboard = clipboard,
		parseClipboard = { implantFromClipboardText(it) },
		onPaste = { implant ->
			if (slotIndex != null) {
				if (slotIndex == implant.slotIndex) fitImplant(implant)
			} else {
				fitImplant(implant)
			}
		},
	)
}

@Composable
private fun GridScope.ImplantSlotRow(
	testTag: String,
	implant: Implant,
	actions: ImplantSlotActions,
) {
	// Records a recomposition under testTag only when a counter is provided.
	LocalCompositionCounters.current?.recomposed(testTag)

	val implantType = implant.type
	val tournamentRules = IxlavikContext.tournaments.activeRules
	// The tournament rules are a key, so the carousel's candidates are rebuilt when the rules
	// change.
	val carousel = rememberImplantCarousel(implantType, tournamentRules)

	val clipboard = LocalClipboard.current
	val undoQueue = LocalFitEditorUndoRedoQueue.current
	val windowManager = LocalIxlavikWindowManager.current
	val fit = LocalFit.current

	val editPriceOverrideAction =
		SlotContextAction.rememberEditPriceOverride(implantType)
	// The list order is the menu order, with separators between groups. Paste passes false as the
	// second fitImplant argument, the position where the editor passes preserveEnabledState.
	val contextActions = remember(implant, actions, clipboard, undoQueue, windowManager, fit, editPriceOverrideAction) {
		listOf(
			SlotContextAction.showInfo(windowManager, implant),
			SlotContextAction.separator,

			SlotContextAction.cutToClipboard(clipboard, actions.clear, implant::clipboardText),
			SlotContextAction.copyToClipboard(clipboard, implant::clipboardText),
			SlotContextAction.pasteImplant(clipboard, implantType.slotIndex) { entity ->
				actions.fitImplant(entity, false)
			},
			SlotContextAction.separator,

			SlotContextAction.clear(actions.clear),
			SlotContextAction.toggleEnabledState(actions.toggleEnabled),
			SlotContextAction.addToCargo(undoQueue, fit, implantType),
			SlotContextAction.separator,

			editPriceOverrideAction,
		)
	}

	// Rebuilt only when the carousel, the rendered type or the actions change. The chosen type is
	// fitted with both flags set to true.
	val shortcuts = remember(carousel, implantType, actions) {
		Modifier.carouselShortcuts(
			carousel = carousel,
			renderedSlotType = implantType,
			fitItem = { actions.fitImplant(it, true, true) },
		)
	}

	// Holds a message only when the current type is illegal under the active rules. Further down,
	// the implant's own illegalFittingReason takes precedence over it.
	val illegalityInTournamentReason = remember(tournamentRules, implantType) {
		if (!IxlavikContext.eveData.isImplantLegal(tournamentRules, implantType))
			"${implantType.name} is illegal in the active tournament"
		else
			null
	}

	// In the editor, the enabled state is preserved only when the new implant is one of the
	// carousel's items. Selecting a set is ignored because a filled row holds a single implant.
	SlotRow(
		modifier = Modifier.testTag(testTag),
		keyboardShortcuts = shortcuts,
		contextActions = contextActions,
		illegalFittingReason = implant.illegalFittingReason ?: illegalityInTournamentReason,
		editorRow = { onEditingCompleted ->
			ImplantSelectorRow(
				currentImplant = implantType,
				carousel = carousel,
				onImplantSelected = { newImplant ->
					val preserveEnabledState = newImplant in carousel.items

					actions.fitImplant(newImplant, preserveEnabledState)
					onEditingCompleted()
				},
				// Selecting an implant set here does nothing
				onImplantSetSelected = { },
				onEditingCancelled = onEditingCompleted,
			)
		},
		slotContent = { ImplantSlotContent(implant, carousel, actions.toggleEnabled) },
	)
}

/**
 * The context menu holds only paste, with a null slotIndex, so an implant for any slot is fitted.
 * Both selection callbacks fit first and then close the editor.
 */
@Composable
private fun GridScope.EmptyImplantSlotRow(
	fitImplant: (ImplantType) -> Unit,
	fitImplantSet: (ImplantSet) -> Unit,
) {
	val clipboard = LocalClipboard.current
	val contextActions = remember(clipboard, fitImplant) {
		listOf(
			SlotContextAction.pasteImplant(clipboard, null, fitImplant),
		)
	}

	SlotRow(
		modifier = Modifier.testTag("implant-row-empty"),
		contextActions = contextActions,
		editorRow = { onEditingCompleted ->
			ImplantSelectorRow(
				currentImplant = null,
				carousel = null,
				onImplantSelected = { implant ->
					fitImplant(implant)
					onEditingCompleted()
				},
				onImplantSetSelected = { implantSet ->
					fitImplantSet(implantSet)
					onEditingCompleted()
				},
				onEditingCancelled = onEditingCompleted,
			)
		},
		slotContent = { EmptyGridCell("Implants") },
	)
}

/**
 * Renders the implants section of [fit] starting at [firstRowIndex].
 *
 * Every fitted implant slot is rendered, plus one empty row so that another
 * implant can be fitted right below.
 *
 * @return The number of rows used to render the implant section.
 */
@Composable
fun GridScope.ImplantSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
	var rowIndex = firstRowIndex

	// The title takes the first row index, so implant rows start one row below firstRowIndex.
	SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Implants"))

	val undoQueue = LocalFitEditorUndoRedoQueue.current

	// Each implant takes the next row index. Its actions are keyed by the implant's slotIndex,
	// while the list index is used only for the test tag.
	fit.implants.fitted.forEachIndexed { index, implant ->
		CompositionLocalProvider(localRowIndex provides rowIndex++) {
			ImplantSlotRow(
				testTag = TestTags.FitEditor.implantRow(index),
				implant = implant,
				actions = fit.rememberImplantSlotActions(
					implant.type.slotIndex,
					undoQueue,
					triggerDesktopCarouselAnimation,
				),
			)
		}
	}

	// The empty row is always appended. Fitting from it goes through the undo/redo queue rather
	// than through slot actions.
	CompositionLocalProvider(localRowIndex provides rowIndex++) {
		EmptyImplantSlotRow(
			fitImplant = { implant -> undoQueue.fitImplant(fit, implant) },
			fitImplantSet = { implantSet -> undoQueue.fitImplantSet(fit, implantSet) },
		)
	}

	// With firstRowIndex 10 and two implants, the title uses 10, the implants 11 and 12, the empty
	// row 13, and rowIndex ends at 14, so 4 is returned: the fitted count plus two.
	return rowIndex - firstRowIndex
}
