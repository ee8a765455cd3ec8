/*
 * Reads and writes vtSensorType, an eve.data.SensorType, on the StoredEcmGraphSettings given as
 * receiver; set casts to non-null SensorType, so null or another type throws.
 */
package ixlavik

import eve.data.SensorType

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class EcmGraphSettingsVirtualTargetSensorType : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredEcmGraphSettings::class.java, "vtSensorType", "getVtSensorType()Leve/data/SensorType;", 0)

    override fun get(): Any? {
        return (receiver as StoredEcmGraphSettings).vtSensorType
    }

    override fun set(value: Any?) {
        (receiver as StoredEcmGraphSettings).vtSensorType = value as SensorType
    }
}
