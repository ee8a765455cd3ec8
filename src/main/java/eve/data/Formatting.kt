package eve.data

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.roundToLong


// Formatting of the game's values for display. `withSign` puts a "+" before positive values; `withUnits` appends
// the unit.


private fun decimalFormat(minDecimals: Int, maxDecimals: Int) =
    DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US)).apply {
        minimumFractionDigits = minDecimals
        maximumFractionDigits = maxDecimals
        roundingMode = RoundingMode.HALF_UP
    }

/**
 * Formats the value with exactly [precision] decimals.
 */
fun Double.toDecimalWithPrecision(precision: Int): String = decimalFormat(precision, precision).format(this)

/**
 * Formats the value with at most [precision] decimals, dropping trailing zeros.
 */
fun Double.toDecimalWithPrecisionAtMost(precision: Int): String = decimalFormat(0, precision).format(this)

/**
 * Formats the value rounded to [digits] significant digits (but keeping all of its integer digits).
 */
fun toDecimalWithSignificantDigitsAtMost(value: Double, digits: Int): String {
    if (value == 0.0)
        return "0"
    val integerDigits = floor(log10(abs(value))).toInt() + 1
    return value.toDecimalWithPrecisionAtMost((digits - integerDigits).coerceAtLeast(0))
}

/**
 * Puts a "+" before the text of a non-negative number, if [withSign].
 */
fun String.addSign(withSign: Boolean): String = if (withSign && !startsWith("-")) "+$this" else this

private fun Double.format(maxDecimals: Int, withSign: Boolean, units: String?): String {
    val text = toDecimalWithPrecisionAtMost(maxDecimals).addSign(withSign)
    return if (units == null) text else "$text $units"
}

private fun Double.format(maxDecimals: Int, withSign: Boolean, withUnits: Boolean, units: String) =
    format(maxDecimals, withSign, if (withUnits) units else null)

fun Double.toString(withSign: Boolean): String = format(2, withSign, null)

fun Double.asIntNumber(withSign: Boolean = false): String = roundToLong().toDouble().format(0, withSign, null)

fun Double.asUnits(withSign: Boolean = false): String = format(0, withSign, "units")

/**
 * Formats a value already in percents, with exactly [precision] decimals.
 */
fun Double.asPercentage(precision: Int, withSign: Boolean = false): String =
    "${toDecimalWithPrecision(precision).addSign(withSign)}%"

fun Double.asPercentageWithPrecisionAtMost(precision: Int, withSign: Boolean = false): String =
    "${toDecimalWithPrecisionAtMost(precision).addSign(withSign)}%"

/**
 * Formats a fraction (e.g. 0.25) as a percentage (25%), with exactly [precision] decimals.
 */
fun Double.fractionAsPercentage(precision: Int, withSign: Boolean = false): String =
    (this * 100).asPercentage(precision, withSign)

fun Double.fractionAsPercentageWithPrecisionAtMost(precision: Int, withSign: Boolean = false): String =
    (this * 100).asPercentageWithPrecisionAtMost(precision, withSign)

/**
 * Formats the resistance a resonance gives (e.g. 0.75 is a 25% resistance).
 */
fun resonanceAsResistancePercentageWithPrecisionAtMost(resonance: Double, precision: Int): String =
    (1 - resonance).fractionAsPercentageWithPrecisionAtMost(precision)

/**
 * Formats a multiplication factor, e.g. "×1.25"; factors carry no sign, [withSign] is for uniformity with the other
 * formatters.
 */
@Suppress("UNUSED_PARAMETER")
fun Double.asMultiplicationFactor(withSign: Boolean = false): String = "×${toDecimalWithPrecisionAtMost(2)}"

/**
 * Formats the factor by which resistances reduce damage, e.g. "×2.50".
 */
fun Double.asResistFactor(): String = "×${toDecimalWithPrecision(2)}"

fun Double.asHitPoints(
    withUnits: Boolean = true,
    effectiveHitpoints: Boolean = false,
    withSign: Boolean = false,
    isCondensedDesc: Boolean = false,
): String {
    val units = if (effectiveHitpoints) "EHP" else "HP"
    return if (isCondensedDesc && (abs(this) >= 10_000))
        "${(this / 1000).toDecimalWithPrecisionAtMost(1).addSign(withSign)}k" + (if (withUnits) " $units" else "")
    else
        format(0, withSign, withUnits, units)
}

fun Double.asHitpointsPerSecond(effectiveHitpoints: Boolean = false, withUnits: Boolean = true): String =
    format(1, false, withUnits, if (effectiveHitpoints) "EHP/s" else "HP/s")

fun Double.asDamage(withUnits: Boolean = true, withSign: Boolean = false): String = format(1, withSign, withUnits, "HP")

fun Double.asDps(withUnits: Boolean = true): String = format(1, false, withUnits, "dps")

fun Double.asCapacitorEnergy(withUnits: Boolean = true, withSign: Boolean = false): String =
    format(1, withSign, withUnits, "GJ")

fun asCapacitorEnergyPerSecond(value: Double, withUnits: Boolean = true): String = value.format(2, false, withUnits, "GJ/s")

fun Double.asCpu(withUnits: Boolean = true, withSign: Boolean = false): String = format(2, withSign, withUnits, "tf")

fun Double.asPower(withUnits: Boolean = true, withSign: Boolean = false): String = format(2, withSign, withUnits, "MW")

fun Double.asCalibration(withUnits: Boolean = true): String = format(0, false, withUnits, "calibration")

fun Double.asDroneBandwidth(withUnits: Boolean = true, withSign: Boolean = false): String =
    format(0, withSign, withUnits, "Mbit/s")

fun Double.asDroneCapacity(withUnits: Boolean = true, withSign: Boolean = false): String =
    format(0, withSign, withUnits, "m³")

fun Double.asVolume(withUnits: Boolean = true, withSign: Boolean = false): String = format(2, withSign, withUnits, "m³")

fun Double.asVolumePerHour(mayBeDecimal: Boolean, withSign: Boolean = false): String =
    format(if (mayBeDecimal) 1 else 0, withSign, "m³/h")

fun MiningInfo.asMinedAndWastedAmounts(): String {
    val mined = minedPerHour.asVolumePerHour(mayBeDecimal = true)
    return if (residuePerHour == null) mined else "$mined (${residuePerHour.asVolumePerHour(mayBeDecimal = true)} wasted)"
}

/**
 * Formats a distance in meters, in kilometers from 1 km.
 */
fun Double.asDistance(withUnits: Boolean = true, withSign: Boolean = false): String =
    if (abs(this) < 1000) format(0, withSign, withUnits, "m") else (this / 1000).format(2, withSign, withUnits, "km")

fun Double.asDistanceAu(withSign: Boolean = false): String = format(2, withSign, "AU")

fun Double.asSpeed(withUnits: Boolean = true, withSign: Boolean = false): String = format(1, withSign, withUnits, "m/s")

fun Double.asWarpSpeed(withSign: Boolean = false): String = format(2, withSign, "AU/s")

fun Double.asTrackingSpeed(withSign: Boolean = false): String = format(4, withSign, "rad/s")

fun Double.asSignatureRadius(withUnits: Boolean = true, withSign: Boolean = false): String =
    format(0, withSign, withUnits, "m")

fun Double.asScanResolution(withSign: Boolean = false): String = format(0, withSign, "mm")

fun Double.asSensorStrength(withSign: Boolean = false): String = format(1, withSign, "points")

fun Double.asShipMass(withSign: Boolean = false): String = format(0, withSign, "kg")

/**
 * Formats an amount of ISK, abbreviated with K, M and B.
 */
fun asIsk(value: Double, withUnits: Boolean): String {
    val (amount, suffix) = when {
        abs(value) >= 1e9 -> value / 1e9 to "B"
        abs(value) >= 1e6 -> value / 1e6 to "M"
        abs(value) >= 1e3 -> value / 1e3 to "K"
        else -> value to ""
    }
    return amount.toDecimalWithPrecisionAtMost(2) + suffix + (if (withUnits) " ISK" else "")
}

/**
 * Formats a time in milliseconds, in seconds.
 */
fun Double.millisAsTimeSec(withSign: Boolean = false): String = (this / 1000).format(2, withSign, "s")

/**
 * Formats a time in milliseconds, in hours, minutes and seconds (e.g. "1h 5m 30s").
 */
fun Double.millisAsTime(): String {
    val totalSeconds = (this / 1000).roundToLong()
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return buildList {
        if (hours > 0) add("${hours}h")
        if ((hours > 0) || (minutes > 0)) add("${minutes}m")
        add("${seconds}s")
    }.joinToString(" ")
}
