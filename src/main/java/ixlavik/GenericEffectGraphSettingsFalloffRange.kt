/*
 * Reads and writes falloff on the StoredGenericEffectGraphSettings passed as receiver; set widens
 * any Number to Double, e.g. a Float 2.5f stored as 2.5.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GenericEffectGraphSettingsFalloffRange : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredGenericEffectGraphSettings::class.java, "falloff", "getFalloff()D", 0)

    override fun get(): Any? {
        return (receiver as StoredGenericEffectGraphSettings).falloff
    }

    override fun set(value: Any?) {
        (receiver as StoredGenericEffectGraphSettings).falloff = (value as Number).toDouble()
    }
}
