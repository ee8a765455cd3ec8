/*
 * Mutable property reference bound to includeDrones of a StoredDamageGraphSettings receiver; set
 * uses a non-null Boolean cast, so passing null or a non-Boolean value throws instead of storing.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DamageGraphSettingsIncludeDrones : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredDamageGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredDamageGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (receiver as StoredDamageGraphSettings).includeDrones = value as Boolean
    }
}
