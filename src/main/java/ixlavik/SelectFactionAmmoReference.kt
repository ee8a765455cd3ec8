/*
 * Binds selectFactionAmmo of one StoredPackForBattleDialogSettings object so generic code can read
 * and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectFactionAmmoReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "selectFactionAmmo",
    "getSelectFactionAmmo()Z",
    0,
) {
    /**
     * Get returns the flag as a boxed Boolean typed Any?.
     */
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectFactionAmmo

    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).selectFactionAmmo = value as Boolean
    }
}
