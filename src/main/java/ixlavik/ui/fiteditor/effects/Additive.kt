package ixlavik.ui.fiteditor.effects

/**
 * Applies effects where two copies of the same value stack as
 * added values (so two copies with +8% damage give +16%)
 */
internal class Additive(val valueFormatter: (Double, isCondensed: Boolean) -> String)
    : CumulativeEffect<Double> {
    override fun effectText(singleDroneValue: Double, droneCount: Int, isCondensedDesc: Boolean): String {
        // Stacks linearly with drone count, so a value of 8 from three drones is shown as 24.
        val cumulativeEffect = singleDroneValue * droneCount
        return valueFormatter(cumulativeEffect, isCondensedDesc)
    }
}
