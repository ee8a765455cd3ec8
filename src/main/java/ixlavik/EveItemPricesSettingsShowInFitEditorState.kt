/*
 * Binds showInFitEditor on a StoredEveItemPricesSettings receiver; both accessors cast the
 * receiver to that type first, and set requires a non-null Boolean.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class EveItemPricesSettingsShowInFitEditorState : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredEveItemPricesSettings::class.java, "showInFitEditor", "getShowInFitEditor()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredEveItemPricesSettings).showInFitEditor
    }

    override fun set(value: Any?) {
        (receiver as StoredEveItemPricesSettings).showInFitEditor = value as Boolean
    }
}
