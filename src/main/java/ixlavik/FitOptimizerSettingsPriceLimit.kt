package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FitOptimizerSettingsPriceLimit : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredFitOptimizerSettings::class.java, "priceLimit", "getPriceLimit()D", 0)

    override fun get(): Any? {
        return (receiver as StoredFitOptimizerSettings).priceLimit
    }

    /**
     * Accepts any Number, so a Float or Int price is converted to Double before storing.
     */
    override fun set(value: Any?) {
        (receiver as StoredFitOptimizerSettings).priceLimit = (value as Number).toDouble()
    }
}
