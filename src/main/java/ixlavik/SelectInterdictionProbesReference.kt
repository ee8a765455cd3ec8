/*
 * Binds selectInterdictionProbes of one StoredPackForBattleDialogSettings object, giving generic
 * code a readable and writable handle to that flag on one receiver.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectInterdictionProbesReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "selectInterdictionProbes",
    "getSelectInterdictionProbes()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectInterdictionProbes

    /**
     * A null or non-Boolean value throws before anything is written.
     */
    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).selectInterdictionProbes = value as Boolean
    }
}
