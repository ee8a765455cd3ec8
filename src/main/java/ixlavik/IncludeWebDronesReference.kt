/*
 * Binds includeDrones of one StoredOptionalDronesGraphSettings object so get and set read and
 * write that flag.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IncludeWebDronesReference(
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
