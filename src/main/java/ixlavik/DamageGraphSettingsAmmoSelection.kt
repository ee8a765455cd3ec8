/*
 * Bound mutable property reference to ammoSelection on a StoredDamageGraphSettings receiver; get
 * returns the stored value, and set casts the new value to AmmoSelection before storing it, so any
 * other type throws.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

import ixlavik.ui.graphs.AmmoSelection

internal class DamageGraphSettingsAmmoSelection : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredDamageGraphSettings::class.java, "ammoSelection", "getAmmoSelection()Ltheorycrafter/ui/graphs/AmmoSelection;", 0)

    override fun get(): Any? {
        return (receiver as StoredDamageGraphSettings).ammoSelection
    }

    override fun set(value: Any?) {
        (receiver as StoredDamageGraphSettings).ammoSelection = value as AmmoSelection
    }
}
