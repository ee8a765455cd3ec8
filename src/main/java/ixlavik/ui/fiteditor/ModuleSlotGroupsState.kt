/*
 * Keeps, for one fit, the module slot groups of each rack in MODULE_RACK_ORDER. They are held in a
 * Compose snapshot list, so composables that read a rack recompose when its groups change. The
 * weapon-grouping flag starts from the saved fit state and is written back to it whenever it
 * changes.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import eve.data.ModuleSlotType
import ixlavik.fitting.Fit
import ixlavik.utils.onSet

@Stable
class ModuleSlotGroupsState(
        private val fit: Fit,
        private val savedFitState: FitEditorFitSavedState
) {
    // Changing the grouping saves it and regroups every rack
    var groupWeapons: Boolean by mutableStateOf(savedFitState.groupWeapons).onSet { groupWeapons ->
        savedFitState.groupWeapons = groupWeapons
        MODULE_RACK_ORDER.forEachIndexed { index, slotType ->
            slotGroupsByRackIndex[index] = moduleGrouping(fit, slotType, groupWeapons)
        }
    }
    /**
     * Built from the initial flag value. The onSet callback above only runs on later assignments,
     * after this list already exists.
     */
    private val slotGroupsByRackIndex = MODULE_RACK_ORDER
            .map { slotType -> moduleGrouping(fit, slotType, groupWeapons) }
            .toMutableStateList()

    operator fun get(rackIndex: Int) = slotGroupsByRackIndex[rackIndex]
    /**
     * A slot type that is missing from MODULE_RACK_ORDER gives index -1, and the list access then
     * throws.
     */
    operator fun get(slotType: ModuleSlotType) = slotGroupsByRackIndex[MODULE_RACK_ORDER.indexOf(slotType)]
    /**
     * A group list set here stays only until groupWeapons next changes, because that change
     * rebuilds every rack.
     */
    operator fun set(rackIndex: Int, groups: List<ModuleSlotGroup>) {
        slotGroupsByRackIndex[rackIndex] = groups
    }

    /**
     * Returns the groups of all racks, in rack order.
     */
    fun all() = slotGroupsByRackIndex.flatten()
}
