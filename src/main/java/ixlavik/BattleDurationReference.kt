/*
 * Binds battleDuration of one StoredPackForBattleDialogSettings object so untyped get and set can
 * read and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class BattleDurationReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "battleDuration",
    "getBattleDuration()I",
    0,
) {
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).battleDuration

    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).battleDuration = (value as Number).toInt()
    }
}
