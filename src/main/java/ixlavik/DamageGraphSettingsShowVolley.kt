/*
 * Binds showVolley of a StoredDamageGraphSettings receiver; both accessors cast the receiver
 * first, so a receiver of another type makes get or set throw.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DamageGraphSettingsShowVolley : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredDamageGraphSettings::class.java, "showVolley", "getShowVolley()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredDamageGraphSettings).showVolley
    }

    override fun set(value: Any?) {
        (receiver as StoredDamageGraphSettings).showVolley = value as Boolean
    }
}
