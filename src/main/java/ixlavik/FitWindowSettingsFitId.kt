/*
 * Mutable property reference to the nullable fitId on StoredFitWindowSettings; set casts to Int?,
 * so null is stored as is while a non-Int value throws.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FitWindowSettingsFitId : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredFitWindowSettings::class.java, "fitId", "getFitId()Ljava/lang/Integer;", 0)

    override fun get(): Any? {
        return (receiver as StoredFitWindowSettings).fitId
    }

    override fun set(value: Any?) {
        (receiver as StoredFitWindowSettings).fitId = value as Int?
    }
}
