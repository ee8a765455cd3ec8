/*
 * Binds selectCommandBurstCharges of one StoredPackForBattleDialogSettings object for untyped
 * access, with get reading and set writing that flag.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectCommandBurstChargesReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "selectCommandBurstCharges",
    "getSelectCommandBurstCharges()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectCommandBurstCharges

    /**
     * The cast runs before the assignment, so a mistyped value throws and nothing changes.
     */
    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).selectCommandBurstCharges = value as Boolean
    }
}
