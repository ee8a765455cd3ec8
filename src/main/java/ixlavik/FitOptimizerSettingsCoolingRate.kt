/*
 * Reads and writes coolingRate on the StoredFitOptimizerSettings given as receiver; set widens any
 * Number to Double, so an Int 1 is stored as 1.0.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FitOptimizerSettingsCoolingRate : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredFitOptimizerSettings::class.java, "coolingRate", "getCoolingRate()D", 0)

    override fun get(): Any? {
        return (receiver as StoredFitOptimizerSettings).coolingRate
    }

    override fun set(value: Any?) {
        (receiver as StoredFitOptimizerSettings).coolingRate = (value as Number).toDouble()
    }
}
