/*
 * Binds selectBoosters of one StoredPackForBattleDialogSettings object so get and set read and
 * write that flag.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectBoostersReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "selectBoosters",
    "getSelectBoosters()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectBoosters

    /**
     * Only a Boolean is stored, and null or other types throw.
     */
    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).selectBoosters = value as Boolean
    }
}
