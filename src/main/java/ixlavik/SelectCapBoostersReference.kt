/*
 * Binds selectCapBoosters of one StoredPackForBattleDialogSettings object, exposing it to generic
 * code as a readable and writable property.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectCapBoostersReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "selectCapBoosters",
    "getSelectCapBoosters()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectCapBoosters

    /**
     * Null or a non-Boolean fails the cast and leaves the flag unchanged.
     */
    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).selectCapBoosters = value as Boolean
    }
}
