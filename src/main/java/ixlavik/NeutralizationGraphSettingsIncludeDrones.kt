/*
 * Mutable property reference bound to includeDrones of a StoredNeutralizationGraphSettings
 * receiver; set casts to non-null Boolean, so null or other types throw instead of storing.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class NeutralizationGraphSettingsIncludeDrones : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredNeutralizationGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredNeutralizationGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (receiver as StoredNeutralizationGraphSettings).includeDrones = value as Boolean
    }
}
