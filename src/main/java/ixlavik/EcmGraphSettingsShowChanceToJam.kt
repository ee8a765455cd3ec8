/*
 * Mutable property reference to showChanceToJam on StoredEcmGraphSettings; set stores only a
 * non-null Boolean, while get returns the current value boxed as Any.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class EcmGraphSettingsShowChanceToJam : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredEcmGraphSettings::class.java, "showChanceToJam", "getShowChanceToJam()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredEcmGraphSettings).showChanceToJam
    }

    override fun set(value: Any?) {
        (receiver as StoredEcmGraphSettings).showChanceToJam = value as Boolean
    }
}
