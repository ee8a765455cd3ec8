package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.widgets.GraphLine
import eve.data.asDistance
import eve.data.asSpeed
import eve.data.millisAsTimeSec
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import kotlin.math.exp

/**
 * The time (in seconds) in which the fit, accelerating from a stop, gets to 63% (1 - 1/e) of its max velocity.
 */
private val Fit.accelerationTime: Double
    get() = propulsion.inertiaModifier.doubleValue * propulsion.mass.doubleValue / 1_000_000

/**
 * The fit's velocity, accelerating from a stop, by the time (in seconds).
 */
internal fun speed(fit: Fit): (Double) -> Double {
    val maxVelocity = fit.propulsion.maxVelocity
    val accelerationTime = fit.accelerationTime
    return { time -> maxVelocity * (1 - exp(-time / accelerationTime)) }
}

/**
 * The distance the fit travels, accelerating from a stop, by the time (in seconds).
 */
internal fun distanceTravelled(fit: Fit): (Double) -> Double {
    val maxVelocity = fit.propulsion.maxVelocity
    val accelerationTime = fit.accelerationTime
    return { time -> maxVelocity * (time - accelerationTime * (1 - exp(-time / accelerationTime))) }
}

/**
 * The graph of [lines] by the time, up to [maxTime] seconds.
 */
@Composable
internal fun TimeGraph(modifier: Modifier, maxTime: Double, yFormatter: (Double) -> String, lines: List<GraphLine>) {
    BasicGraph(modifier, 0.0..maxTime, 0.0..lines.highestValue(maxTime) * 1.1, { (it * 1000).millisAsTimeSec() }, yFormatter, lines)
}

/**
 * The time in which the slowest of the fits gets nearly to its max velocity.
 */
private fun List<GraphFit>.accelerationGraphTime() = (maxOfOrNull { it.fit.accelerationTime } ?: 0.0).let { if (it > 0) it * 5 else 60.0 }

@Composable
fun SpeedGraph(fits: List<GraphFit>, modifier: Modifier) =
    TimeGraph(modifier, fits.accelerationGraphTime(), { it.asSpeed() }, fits.map { sourceLine(it, speed(it.fit)) })

@Composable
fun SpeedGraphPane(initialFitHandle: FitHandle?) = FitsGraphPane(initialFitHandle, graph = speedGraph)

@Composable
fun DistanceTravelledGraphPane(initialFitHandle: FitHandle?) = FitsGraphPane(initialFitHandle) { fits, modifier ->
    TimeGraph(modifier, fits.accelerationGraphTime(), { it.asDistance() }, fits.map { sourceLine(it, distanceTravelled(it.fit)) })
}
