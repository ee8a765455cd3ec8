/*
 * Binds selectScripts of one StoredPackForBattleDialogSettings object so untyped get and set can
 * read and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectScriptsReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredPackForBattleDialogSettings::class.java,
    "selectScripts",
    "getSelectScripts()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectScripts

    /**
     * Only a Boolean is stored, and other values throw.
     */
    public override fun set(value: Any?) {
        (receiver as StoredPackForBattleDialogSettings).selectScripts = value as Boolean
    }
}
