package ixlavik.fitting

import eve.data.SensorType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ModuleType
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.EveItem
import ixlavik.fitting.items.Module
import kotlin.math.min
import kotlin.math.sqrt


/**
 * The recharge rate (per second) of a capacitor or shield of [capacity] and [rechargeTime] (ms) holding
 * [currentAmount].
 */
fun rechargeRate(currentAmount: Double, capacity: Double, rechargeTime: Double): Double {
    val fraction = currentAmount / capacity
    return if (capacity <= 0) 0.0 else 10 * capacity / (rechargeTime / 1000) * (sqrt(fraction) - fraction)
}


/**
 * The time, in seconds, for sensors of [scanResolution] to lock a target with [signatureRadius].
 */
fun lockTime(scanResolution: Double, signatureRadius: Double): Double =
    40000 / scanResolution / kotlin.math.asinh(signatureRadius).let { it * it }


/**
 * The highest recharge rate (per second), at 25% of the amount, of a capacitor or shield of [totalAmount] and
 * [rechargeTime] (ms).
 */
fun maxRechargeRate(totalAmount: Double, rechargeTime: Double) = rechargeRate(totalAmount / 4, totalAmount, rechargeTime)


/**
 * Whether at least one drone of the type can be put into a drone bay of [capacity] and launched with [bandwidth]
 * and [maxActive] drones.
 */
fun canDroneTypeBeFitted(droneType: DroneType, bandwidth: Double, capacity: Int, maxActive: Int) =
    (droneType.volume <= capacity) && (droneType.bandwidthUsed <= bandwidth) && (maxActive > 0)


/**
 * How many charges of the type the module holds; `null` if it can't load them.
 */
fun maxLoadedChargeAmount(moduleType: ModuleType, chargeType: ChargeType): Int? =
    if (!moduleType.canLoadCharge(chargeType)) null
    else if (chargeType.volume == 0.0) 1
    else (moduleType.chargeCapacity / chargeType.volume).toInt()


/**
 * The chance that at least one of the jamming sources jams a target whose sensors are of [sensorType] and
 * [targetSensorStrength]; `null` if there are no sources.
 */
private fun chanceToJam(sensorType: SensorType, targetSensorStrength: Double, sources: List<Pair<EveItem<*>, Int>>): Double? {
    val strengths = sources.flatMap { (item, count) ->
        val strength = when (item) {
            is Module -> item.ecmStrength[sensorType]
            is DroneGroup -> item.ecmStrength[sensorType]
            else -> null
        }?.doubleValue ?: return@flatMap emptyList()
        List(count) { strength }
    }
    if (strengths.isEmpty()) return null
    return jamChance(strengths, targetSensorStrength)
}


/**
 * The chance that at least one of the jammers of [strengths] jams a target of [targetSensorStrength].
 */
fun jamChance(strengths: List<Double>, targetSensorStrength: Double): Double =
    1 - strengths.fold(1.0) { notJammed, strength -> notJammed * (1 - min(1.0, strength / targetSensorStrength)) }


/**
 * The chance that the fit is jammed by the hostile ECM on it and [otherSources] (active or not), with its ECM
 * resistance.
 */
fun jamChance(fit: Fit, otherSources: List<DroneGroup>): Double? {
    val sensors = fit.targeting.sensors
    val sources = fit.projectingItems("scan${sensors.type.displayName}StrengthBonus", true) + otherSources.map { it to it.size }
    return chanceToJam(sensors.type, sensors.strength.doubleValue / fit.electronicWarfare.ecmResistance.doubleValue, sources)
}


/**
 * The chance that [otherSources] jam a target with sensors of [sensorType] and [targetSensorStrength].
 */
fun jamChance(sensorType: SensorType, targetSensorStrength: Double, otherSources: List<DroneGroup>): Double? =
    chanceToJam(sensorType, targetSensorStrength, otherSources.map { it to it.size })
