/*
 * Defines the fit editor's keyboard shortcuts in two independent forms: a lookup from key to
 * section selector, and a fixed list of descriptions that a composable hands to the shared tooltip
 * widget. The tooltip list does not include the section keys, so editing one does not change the
 * other.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import ixlavik.ui.widgets.DisplayedKeyShortcut
import ixlavik.ui.widgets.KeyShortcutDescription
import ixlavik.ui.widgets.KeyShortcutsTooltip
import ixlavik.ui.widgets.arrowsVerticalShiftMultiplier
import ixlavik.ui.widgets.lowercaseTextShiftMultiplier
import ixlavik.ui.widgets.uppercaseTextShiftMultiplier

/**
 * Maps each key to its entry, so a key press can be resolved with one map lookup; each lambda
 * picks its section from the object passed to it. associateBy keeps only the last entry for a
 * repeated key, so a new shortcut must use a key not already listed here.
 */
val SectionSelectionShortcuts = listOf(
    SectionSelectionShortcut(Key.T, "Tactical Mode") { it.tacticalModeSection },
    SectionSelectionShortcut(Key.S, "Subsystems") { it.subsystemsSection },
    SectionSelectionShortcut(Key.One, "High Slots") { it.highSlotsSection },
    SectionSelectionShortcut(Key.Two, "Medium Slots") { it.mediumSlotsSection },
    SectionSelectionShortcut(Key.Three, "Low Slots") { it.lowSlotsSection },
    SectionSelectionShortcut(Key.Four, "Rigs") { it.rigsSection },
    SectionSelectionShortcut(Key.D, "Drones") { it.dronesSection },
    SectionSelectionShortcut(Key.I, "Implants") { it.implantsSection },
    SectionSelectionShortcut(Key.B, "Boosters") { it.boostersSection },
    SectionSelectionShortcut(Key.C, "Cargo") { it.cargoholdSection },
    SectionSelectionShortcut(Key.O, "Command Fits") { it.commandEffectsSection },
    SectionSelectionShortcut(Key.H, "Hostile Effects") { it.hostileEffectsSection },
    SectionSelectionShortcut(Key.F, "Friendly Effects") { it.friendlyEffectsSection },
    SectionSelectionShortcut(Key.N, "Incoming Damage") { it.incomingDamageSection },
    SectionSelectionShortcut(Key.E, "Environment") { it.environmentEffectsSection }
).associateBy { it.key }

/**
 * Each description carries one or two displayed keys, each with a float multiplier. Lowercase
 * words, uppercase letters and arrows reuse the shared named multipliers, while symbols such as
 * del, ⌫, + and - use literal values.
 */
private val FIT_EDITOR_KEY_SHORTCUTS_TOOLTIP_CONTENTS = listOf(
    KeyShortcutDescription(
        "Start editing slot",
        DisplayedKeyShortcut("enter", lowercaseTextShiftMultiplier),
        DisplayedKeyShortcut("F2", uppercaseTextShiftMultiplier)
    ),
    KeyShortcutDescription(
        "Clear slot",
        DisplayedKeyShortcut("del", .1f),
        DisplayedKeyShortcut("⌫", .05f)
    ),
    KeyShortcutDescription(
        "Scroll through item variants",
        DisplayedKeyShortcut("←", arrowsVerticalShiftMultiplier),
        DisplayedKeyShortcut("→", arrowsVerticalShiftMultiplier)
    ),
    KeyShortcutDescription(
        "Toggle primary state",
        DisplayedKeyShortcut("space", lowercaseTextShiftMultiplier),
        DisplayedKeyShortcut("T", uppercaseTextShiftMultiplier)
    ),
    KeyShortcutDescription(
        "Toggle online state",
        DisplayedKeyShortcut("O", uppercaseTextShiftMultiplier)
    ),
    KeyShortcutDescription(
        "Toggle heat state",
        DisplayedKeyShortcut("H", uppercaseTextShiftMultiplier)
    ),
    KeyShortcutDescription(
        "Adjust number of items in group",
        DisplayedKeyShortcut("+", .1f),
        DisplayedKeyShortcut("-", .1f)
    )
)

/**
 * Recomposes with the same list every time.
 */
@Composable
fun FitEditorKeyShortcutsTooltip() = KeyShortcutsTooltip(FIT_EDITOR_KEY_SHORTCUTS_TOOLTIP_CONTENTS)
