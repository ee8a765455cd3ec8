package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DamageGraphSettingsVirtualTargetMaxVelocity : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredDamageGraphSettings::class.java, "vtMaxVelocity", "getVtMaxVelocity()D", 0)

    override fun get(): Any? {
        return (receiver as StoredDamageGraphSettings).vtMaxVelocity
    }

    override fun set(value: Any?) {
        (receiver as StoredDamageGraphSettings).vtMaxVelocity = (value as Number).toDouble()
    }
}
