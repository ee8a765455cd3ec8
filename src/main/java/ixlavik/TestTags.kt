/*
 * Builds the tag strings for fit editor rows from a row index and, for slot rows, the lowercased
 * enum name, so the UI and the tests derive identical strings.
 */
package ixlavik

import eve.data.ModuleSlotType
import eve.data.types.SubsystemType

/**
 * The test tags of the elements that tests look up.
 */
object TestTags {
    /**
     * Example: moduleRow(HIGH, 0) gives "module-row-high-0".
     */
    object FitEditor {
        fun cargoholdRow(index: Int) = "cargohold-row-$index"
        fun implantRow(index: Int) = "implant-row-$index"
        fun subsystemRow(kind: SubsystemType.Kind) = "subsystem-row-${kind.name.lowercase()}"
        fun moduleRow(slotType: ModuleSlotType, index: Int) = "module-row-${slotType.name.lowercase()}-$index"
        fun chargeRow(slotType: ModuleSlotType, index: Int) = "charge-row-${slotType.name.lowercase()}-$index"
        fun droneRow(index: Int) = "drone-row-$index"
        fun boosterRow(index: Int) = "booster-row-$index"
    }
}
