/*
 * Mutable property reference to iterationsPerTemperature on StoredFitOptimizerSettings; set
 * applies toInt to any Number, truncating fractions, so 99.7 becomes 99 and Long values are
 * narrowed.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FitOptimizerSettingsIterationsPerTemperature : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredFitOptimizerSettings::class.java, "iterationsPerTemperature", "getIterationsPerTemperature()I", 0)

    override fun get(): Any? {
        return (receiver as StoredFitOptimizerSettings).iterationsPerTemperature
    }

    override fun set(value: Any?) {
        (receiver as StoredFitOptimizerSettings).iterationsPerTemperature = (value as Number).toInt()
    }
}
