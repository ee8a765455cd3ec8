package ixlavik.ui.fiteditor

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.key.Key
import compose.widgets.SingleItemSelectionModel

/**
 * The selected row of the fit editor's grid, and the slot rows of each of its sections.
 */
class FitEditorSlotSelectionModel : SingleItemSelectionModel(null) {

    override var selectableRange by mutableStateOf(IntRange.EMPTY)

    /**
     * The grid rows of a section's slots; null while the section isn't shown.
     */
    class Section : State<IntRange?> {
        override var value: IntRange? by mutableStateOf(null)
    }

    val tacticalModeSection = Section()
    val subsystemsSection = Section()
    val highSlotsSection = Section()
    val mediumSlotsSection = Section()
    val lowSlotsSection = Section()
    val rigsSection = Section()
    val dronesSection = Section()
    val implantsSection = Section()
    val boostersSection = Section()
    val cargoholdSection = Section()
    val commandEffectsSection = Section()
    val hostileEffectsSection = Section()
    val friendlyEffectsSection = Section()
    val incomingDamageSection = Section()
    val environmentEffectsSection = Section()

    val cargoholdSlotRowsState: State<IntRange?>
        get() = cargoholdSection

    fun selectCargoSlot(index: Int) {
        cargoholdSection.value?.let { selectIndex(it.first + index) }
    }

    /**
     * Selects the first row of the section, if it's shown.
     */
    fun select(section: Section) {
        section.value?.let { selectIndex(it.first) }
    }
}

val LocalSlotSelectionModel = staticCompositionLocalOf<FitEditorSlotSelectionModel> { error("No selection model provided") }

/**
 * A key that selects a section of the fit editor.
 */
class SectionSelectionShortcut(
    val key: Key,
    val name: String,
    val section: (FitEditorSlotSelectionModel) -> FitEditorSlotSelectionModel.Section,
)
