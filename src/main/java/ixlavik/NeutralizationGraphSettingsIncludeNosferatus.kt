/*
 * Binds includeNosferatus on the StoredNeutralizationGraphSettings given as receiver; both
 * accessors cast the receiver first, and set stores only a non-null Boolean value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class NeutralizationGraphSettingsIncludeNosferatus : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredNeutralizationGraphSettings::class.java, "includeNosferatus", "getIncludeNosferatus()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredNeutralizationGraphSettings).includeNosferatus
    }

    override fun set(value: Any?) {
        (receiver as StoredNeutralizationGraphSettings).includeNosferatus = value as Boolean
    }
}
