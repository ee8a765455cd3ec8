/*
 * Binds includeDrones of a StoredOptionalDronesGraphSettings receiver; three other classes here
 * bind the same property, so all four read and write one shared field.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GraphSettingsIncludeRepairBots : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredOptionalDronesGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredOptionalDronesGraphSettings).includeDrones
    }

    override fun set(value: Any?) {
        (receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
    }
}
