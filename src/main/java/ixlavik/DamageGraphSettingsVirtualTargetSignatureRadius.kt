/*
 * Mutable property reference for vtSigRadius on a StoredDamageGraphSettings receiver; set widens
 * any Number to Double, so a Float 40.5f becomes 40.5.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DamageGraphSettingsVirtualTargetSignatureRadius : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredDamageGraphSettings::class.java, "vtSigRadius", "getVtSigRadius()D", 0)

    override fun get(): Any? {
        return (receiver as StoredDamageGraphSettings).vtSigRadius
    }

    override fun set(value: Any?) {
        (receiver as StoredDamageGraphSettings).vtSigRadius = (value as Number).toDouble()
    }
}
