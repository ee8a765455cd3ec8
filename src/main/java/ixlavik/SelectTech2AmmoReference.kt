/*
 * Binds selectTech2Ammo of one StoredPackForBattleDialogSettings object so untyped get and set can
 * read and write it on that receiver.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectTech2AmmoReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "selectTech2Ammo",
    "getSelectTech2Ammo()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectTech2Ammo

    /**
     * The cast precedes the write, so a mistyped value throws and changes nothing.
     */
    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).selectTech2Ammo = value as Boolean
    }
}
