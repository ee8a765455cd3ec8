/*
 * Mutable property reference to includeDrones on StoredOptionalDronesGraphSettings, the same field
 * three sibling classes use; set requires a non-null Boolean, otherwise it throws.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GraphSettingsIncludeScanResolutionDampeningDrones : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredOptionalDronesGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredOptionalDronesGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
    }
}
