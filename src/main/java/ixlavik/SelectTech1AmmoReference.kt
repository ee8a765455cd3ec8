/*
 * Binds selectTech1Ammo of one StoredPackForBattleDialogSettings object so generic code can read
 * and write that flag.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectTech1AmmoReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "selectTech1Ammo",
    "getSelectTech1Ammo()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectTech1Ammo

    /**
     * Null or a non-Boolean value throws and the flag keeps its value.
     */
    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).selectTech1Ammo = value as Boolean
    }
}
