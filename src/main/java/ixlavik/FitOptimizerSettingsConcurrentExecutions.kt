/*
 * Bound reference to concurrentExecutions on a StoredFitOptimizerSettings receiver; set converts
 * any Number with toInt, which truncates, so a Double 2.9 is stored as 2.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FitOptimizerSettingsConcurrentExecutions : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredFitOptimizerSettings::class.java, "concurrentExecutions", "getConcurrentExecutions()I", 0)

    override fun get(): Any? {
        return (receiver as StoredFitOptimizerSettings).concurrentExecutions
    }

    override fun set(value: Any?) {
        (receiver as StoredFitOptimizerSettings).concurrentExecutions = (value as Number).toInt()
    }
}
