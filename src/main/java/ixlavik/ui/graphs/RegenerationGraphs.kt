/*
 * Plots recharge rate against stored fraction for capacitor or shield. Each public pane passes
 * lambdas that read a fit's total amount and recharge time, plus a unit formatter. The shared pane
 * hands the fits to the graph, which draws one curve per fit.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.widgets.GraphLine
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asHitpointsPerSecond
import eve.data.fractionAsPercentageWithPrecisionAtMost
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.maxRechargeRate
import ixlavik.fitting.rechargeRate

@Composable
private fun RegenerationGraphPane(
    initialFitHandle: FitHandle?,
    totalAmount: Fit.() -> Double,
    rechargeTime: Fit.() -> Double,
    valueFormatter: (Double) -> String,
) {
    FitsGraphPane(initialFitHandle) { fits, modifier ->
        RegenerationGraph(fits, totalAmount, rechargeTime, valueFormatter, modifier)
    }
}

@Composable
private fun RegenerationGraph(
    fits: List<GraphFit>,
    totalAmount: Fit.() -> Double,
    rechargeTime: Fit.() -> Double,
    valueFormatter: (Double) -> String,
    modifier: Modifier = Modifier,
) {
    // This is null when there are no fits, so the y axis falls back to 100.0.
    val maxRate = fits.maxOfOrNull { graphFit ->
        maxRechargeRate(
            totalAmount = graphFit.fit.totalAmount(),
            rechargeTime = graphFit.fit.rechargeTime(),
        )
    }
    // Adds 10% headroom above the highest peak rate; a peak of 50 gives an axis top of 55.
    val maxDisplayedValue = if (maxRate != null) (maxRate * 1.1) else 100.0
    val percentFormatter = { value: Double ->
        value.fractionAsPercentageWithPrecisionAtMost(1)
    }
    val lines = fits.map { fit ->
        val fitAmount = fit.fit.totalAmount()
        // The amount and time are read once per fit, outside the per-point value lambda.
        val fitRechargeTime = fit.fit.rechargeTime()
        GraphLine(
            content = fit.name,
            value = { percentStored ->
                rechargeRate(currentAmount = percentStored * fitAmount, capacity = fitAmount, rechargeTime = fitRechargeTime)
            },
            2f,
            lineStyleAtPoint = {
                val regularStyle = defaultLineStyle(fit.color)
                // The line is only drawn up to a full (100%) amount
                return@GraphLine { x, _ ->
                    if (x <= 1) regularStyle else null
                }
            }
        )
    }

    // The x axis runs to 1.1, past the last drawn point at 1, leaving space at the right edge.
    BasicGraph(
        modifier,
        0.0..1.1,
        0.0..maxDisplayedValue,
        percentFormatter,
        valueFormatter,
        lines = lines,
    )
}

@Composable
fun CapacitorRegenerationGraphPane(initialFitHandle: FitHandle?) {
    RegenerationGraphPane(
        initialFitHandle,
        totalAmount = { capacitor.capacity.value.toDouble() },
        rechargeTime = { capacitor.rechargeTime.value.toDouble() },
        valueFormatter = { asCapacitorEnergyPerSecond(it) },
    )
}

@Composable
fun ShieldRegenerationGraphPane(initialFitHandle: FitHandle?) {
    RegenerationGraphPane(
        initialFitHandle,
        totalAmount = { defenses.shield.hp.value.toDouble() },
        rechargeTime = { defenses.shield.rechargeTime.value.toDouble() },
        valueFormatter = { it.asHitpointsPerSecond() },
    )
}
