/*
 * Reads and writes includeDrones on StoredOptionalDronesGraphSettings, shared with three other
 * classes here; get returns the Boolean boxed, and set accepts only non-null Boolean.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GraphSettingsIncludeTargetingRangeDampeningDrones : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredOptionalDronesGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredOptionalDronesGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
    }
}
