/*
 * Reads and writes includeWreckingShots on the StoredDamageGraphSettings given as receiver; get
 * returns the Boolean boxed as Any, and set accepts only a non-null Boolean.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DamageGraphSettingsIncludeWreckingShots : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredDamageGraphSettings::class.java, "includeWreckingShots", "getIncludeWreckingShots()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredDamageGraphSettings).includeWreckingShots
    }

    override fun set(value: Any?) {
        (receiver as StoredDamageGraphSettings).includeWreckingShots = value as Boolean
    }
}
