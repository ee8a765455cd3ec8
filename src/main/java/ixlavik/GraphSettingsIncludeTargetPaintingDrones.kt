/*
 * Bound reference to includeDrones of a StoredOptionalDronesGraphSettings receiver; on one
 * receiver it reads and writes the same value as the three sibling classes.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GraphSettingsIncludeTargetPaintingDrones : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredOptionalDronesGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredOptionalDronesGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
    }
}
