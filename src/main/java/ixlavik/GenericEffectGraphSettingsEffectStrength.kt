package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GenericEffectGraphSettingsEffectStrength : MutablePropertyReference0Impl {
    /**
     * Binds to the property "effect"; the name and descriptor strings must follow any rename of
     * that property.
     */
    constructor(receiver: Any?) : super(receiver, StoredGenericEffectGraphSettings::class.java, "effect", "getEffect()D", 0)

    override fun get(): Any? {
        return (receiver as StoredGenericEffectGraphSettings).effect
    }

    override fun set(value: Any?) {
        (receiver as StoredGenericEffectGraphSettings).effect = (value as Number).toDouble()
    }
}
