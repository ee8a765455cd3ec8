/*
 * Binds priceLimitEnabled of a StoredFitOptimizerSettings receiver; set casts to non-null Boolean,
 * so null or any other type throws rather than being stored.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FitOptimizerSettingsPriceLimitEnabled : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredFitOptimizerSettings::class.java, "priceLimitEnabled", "getPriceLimitEnabled()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredFitOptimizerSettings).priceLimitEnabled
    }

    override fun set(value: Any?) {
        (receiver as StoredFitOptimizerSettings).priceLimitEnabled = value as Boolean
    }
}
