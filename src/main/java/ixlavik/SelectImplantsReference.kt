/*
 * Binds selectImplants of one StoredPackForBattleDialogSettings object so get and set can read and
 * write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectImplantsReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "selectImplants",
    "getSelectImplants()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectImplants

    /**
     * Only a Boolean is accepted, and null throws on the cast.
     */
    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).selectImplants = value as Boolean
    }
}
