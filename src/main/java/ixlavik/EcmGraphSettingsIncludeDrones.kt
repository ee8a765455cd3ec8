/*
 * Binds includeDrones of a StoredEcmGraphSettings receiver; get reads the field, and set casts to
 * non-null Boolean, so null or other types throw.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class EcmGraphSettingsIncludeDrones : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredEcmGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredEcmGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (receiver as StoredEcmGraphSettings).includeDrones = value as Boolean
    }
}
