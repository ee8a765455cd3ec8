package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GenericEffectGraphSettingsOptimalRange : MutablePropertyReference0Impl {
    /**
     * Bound to "optimal"; get returns a boxed Double, since the reference's get is typed Any?.
     */
    constructor(receiver: Any?) : super(receiver, StoredGenericEffectGraphSettings::class.java, "optimal", "getOptimal()D", 0)

    override fun get(): Any? {
        return (receiver as StoredGenericEffectGraphSettings).optimal
    }

    override fun set(value: Any?) {
        (receiver as StoredGenericEffectGraphSettings).optimal = (value as Number).toDouble()
    }
}
