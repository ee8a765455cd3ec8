package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import eve.data.asCapacitorEnergy
import ixlavik.fits.FitHandle
import ixlavik.fitting.CapacitorStability
import ixlavik.fitting.Fit

/**
 * The amount of the fit's capacitor by the time (in seconds), starting full, with its average drain and gain; and the
 * time the graph shows it for: until it's empty, or for its recharge time if it's stable.
 */
internal fun capacitorLevel(fit: Fit): Pair<Double, (Double) -> Double> {
    val duration = (fit.capacitor.stability as? CapacitorStability.Unstable)?.timeUntilDepleted
        ?: (fit.capacitor.rechargeTime.doubleValue / 1000)
    val amounts = fit.capacitor.amounts().take((duration * 10).toInt() + 1).toList()
    return amounts.size / 10.0 to { time -> amounts.getOrElse((time * 10).toInt()) { 0.0 } }
}

@Composable
fun CapacitorLevelGraphPane(initialFitHandle: FitHandle?) = FitsGraphPane(initialFitHandle) { fits, modifier ->
    val levels = fits.map { it to capacitorLevel(it.fit) }
    TimeGraph(modifier, levels.maxOfOrNull { it.second.first } ?: 60.0, { it.asCapacitorEnergy() }, levels.map { (fit, level) -> sourceLine(fit, level.second) })
}
