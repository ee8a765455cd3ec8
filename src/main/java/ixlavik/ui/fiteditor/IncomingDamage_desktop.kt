/*
 * Builds the incoming damage section and the undoable edits of the damage a fit receives. The
 * section shows one row per damage effect, each with a clear action, and an empty row whose
 * selector offers damage types, ammo, damage drones and stored fits. A pick becomes an
 * IncomingDamageSelection and then a DamageEffect. It is appended through an action that replaces
 * the whole effect list and keeps the previous list for revert. Picks matching an existing effect
 * are ignored.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.widgets.GridScope
import eve.data.DamageType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.DroneGroup
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.autoSuggest
import ixlavik.utils.plus

/**
 * Sets the damage [fit] receives to [effects].
 */
private fun setIncomingDamageAction(fit: Fit, effects: List<DamageEffect>) = object : FitEditingAction {
    // Captured when the action is created, so reverting restores the list seen then, even if the
    // effects changed before the action was performed.
    private val oldEffects = fit.incomingDamage.effects

    override fun FittingEngine.ModificationScope.performEdit() = setIncomingDamage(fit, effects)

    override fun FittingEngine.ModificationScope.revertEdit() = setIncomingDamage(fit, oldEffects)
}

/**
 * What the user picked as incoming damage.
 */
private fun selectionOf(selected: Any): IncomingDamageSelection = when (selected) {
    is DamageType -> IncomingDamageSelection.ExactDamage(selected)
    is ChargeType -> IncomingDamageSelection.Ammo(selected)
    is DroneType -> IncomingDamageSelection.Drone(selected)
    else -> IncomingDamageSelection.Fit(selected as FitHandle)
}

/**
 * The damage effect of the selection on [fit]; a drone deals the damage of one drone.
 */
private fun IncomingDamageSelection.damageEffect(fit: Fit): DamageEffect = when (this) {
    is IncomingDamageSelection.ExactDamage -> DamageEffect.ExactType(damageType)
    is IncomingDamageSelection.Ammo -> DamageEffect.Ammo(chargeType)
    is IncomingDamageSelection.Drone -> DamageEffect.Drone(DroneGroup(fit, droneType, 1))
    is IncomingDamageSelection.Fit -> DamageEffect.Fit(IxlavikContext.fits.engineFitOf(source))
}

/**
 * For a fit source, a failing handleOf, e.g. a fit that isn't stored, falls back to the ship
 * type's name.
 */
private fun DamageEffect.displayName() = when (this) {
    is DamageEffect.ExactType -> "${damageType.displayName} damage"
    is DamageEffect.Ammo -> chargeType.name
    is DamageEffect.Drone -> droneGroup.type.name
    is DamageEffect.Fit -> runCatching { IxlavikContext.fits.handleOf(source).name }.getOrDefault(source.ship.type.name)
}

/**
 * The incoming damage section: a row for each source of the damage the fit's effective hitpoints
 * are computed against, and an empty row to add one (a damage type, ammo, a drone or a fit).
 */
@Composable
fun GridScope.IncomingDamageSection(firstRowIndex: Int, fit: Fit): Int {
    // Rows are numbered from firstRowIndex; the return value is the count of rows used.
    var row = firstRowIndex
    // The title takes the first index, so effect rows start one below it.
    SectionTitleRow(row++, false, AnnotatedString("Incoming Damage"))
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    // Read once per composition; the clear and add actions both build their new lists from this
    // snapshot.
    val effects = fit.incomingDamage.effects
    effects.forEachIndexed { index, effect ->
        inRow(row++) {
            SlotRow(
                modifier = Modifier.testTag("incoming-damage-row-$index"),
                contextActions = listOf(SlotContextAction.clear { undoQueue.performAndAppend(setIncomingDamageAction(fit, effects - effect)) }),
                editorRow = { onEditingCompleted -> onEditingCompleted() },
                slotContent = {
                    emptyCell(0)
                    emptyCell(1)
                    cell(2, colSpan = 3) { Text(effect.displayName(), maxLines = 1) }
                },
            )
        }
    }
    // Handles are the remember key, so the suggestions are rebuilt when the stored fits change.
    val handles = IxlavikContext.fits.handles
    val autoSuggest = remember(handles) {
        autoSuggest(DamageType.entries, 1, { "${it.displayName} damage" }, canBeEmpty = true) +
            IxlavikContext.autoSuggest.ammo + IxlavikContext.autoSuggest.damageDrones + autoSuggest(handles, 1, FitHandle::name)
    }
    // The last row adds a source; empty, it shows that uniform damage applies.
    inRow(row++) {
        SlotRow(
            modifier = Modifier.testTag("incoming-damage-row-empty"),
            editorRow = { onEditingCompleted ->
                ItemSelectorRow(
                    onItemSelected = { selected: Any ->
                        val selection = selectionOf(selected)
                        if (effects.none(selection::matches))
                            undoQueue.performAndAppend(setIncomingDamageAction(fit, effects + selection.damageEffect(fit)))
                        onEditingCompleted()
                    },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = autoSuggest,
                    itemTypeToText = { (it as? DamageType)?.let { type -> "${type.displayName} damage" } ?: (it as? ChargeType)?.name ?: (it as? DroneType)?.name ?: (it as FitHandle).name },
                    message = "Damage type, ammo, drone or fit name",
                )
            },
            slotContent = { EmptyRowContent(emptyText = "Uniform damage") },
        )
    }
    // Title plus one row per effect plus the empty row: two effects give 4.
    return row - firstRowIndex
}
