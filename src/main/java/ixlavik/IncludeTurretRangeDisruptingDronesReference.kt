/*
 * Binds includeDrones of one StoredOptionalDronesGraphSettings object so untyped get and set can
 * read and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * It binds includeDrones, the same flag IncludeWebDronesReference binds, so both touch one value
 * on a shared receiver.
 */
internal class IncludeTurretRangeDisruptingDronesReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredOptionalDronesGraphSettings::class.java,
    "includeDrones",
    "getIncludeDrones()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredOptionalDronesGraphSettings).includeDrones

    public override fun set(value: Any?) {
        (receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
    }
}
