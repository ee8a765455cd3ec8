/*
 * Mutable property reference bound to colorize of a StoredEveItemPricesSettings receiver; set
 * accepts only a non-null Boolean and get returns it boxed.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class EveItemPricesSettingsColorizeState : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredEveItemPricesSettings::class.java, "colorize", "getColorize()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredEveItemPricesSettings).colorize
    }

    override fun set(value: Any?) {
        (receiver as StoredEveItemPricesSettings).colorize = value as Boolean
    }
}
