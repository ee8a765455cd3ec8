/*
 * Binds selectPirateAmmo of one StoredPackForBattleDialogSettings object so get and set read and
 * write that flag.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectPirateAmmoReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "selectPirateAmmo",
    "getSelectPirateAmmo()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectPirateAmmo

    /**
     * Null or a non-Boolean throws on the cast and the flag keeps its value.
     */
    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).selectPirateAmmo = value as Boolean
    }
}
