/*
 * Binds the integer compositionMinUtilityIconGroup of one StoredSettings object so untyped get and
 * set can read and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CompositionMinUtilityIconGroupReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredSettings::class.java,
    "compositionMinUtilityIconGroup",
    "getCompositionMinUtilityIconGroup()I",
    0,
) {
    public override fun get(): Any? = (receiver as StoredSettings).compositionMinUtilityIconGroup

    public override fun set(value: Any?) {
        (receiver as StoredSettings).compositionMinUtilityIconGroup = (value as Number).toInt()
    }
}
