package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class EcmGraphSettingsVirtualTargetSensorStrength : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredEcmGraphSettings::class.java, "vtSensorStrength", "getVtSensorStrength()D", 0)

    override fun get(): Any? {
        return (receiver as StoredEcmGraphSettings).vtSensorStrength
    }

    /**
     * Any Number converts to Double, so an Int 30 is stored as 30.0; null throws.
     */
    override fun set(value: Any?) {
        (receiver as StoredEcmGraphSettings).vtSensorStrength = (value as Number).toDouble()
    }
}
