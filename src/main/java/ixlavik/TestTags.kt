package ixlavik

import eve.data.types.SubsystemType

/**
 * The test tags of the elements that tests look up.
 */
object TestTags {
    object FitEditor {
        fun cargoholdRow(index: Int) = "cargohold-row-$index"
        fun implantRow(index: Int) = "implant-row-$index"
        fun subsystemRow(kind: SubsystemType.Kind) = "subsystem-row-${kind.name.lowercase()}"
    }
}
