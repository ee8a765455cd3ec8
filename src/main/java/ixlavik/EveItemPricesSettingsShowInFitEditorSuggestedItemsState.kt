/*
 * Mutable property reference to showInFitEditorSuggestedItems on StoredEveItemPricesSettings; get
 * returns the stored Boolean, and set throws unless handed a non-null Boolean.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class EveItemPricesSettingsShowInFitEditorSuggestedItemsState : MutablePropertyReference0Impl {
    constructor(receiver: Any?) : super(receiver, StoredEveItemPricesSettings::class.java, "showInFitEditorSuggestedItems", "getShowInFitEditorSuggestedItems()Z", 0)

    override fun get(): Any? {
        return (receiver as StoredEveItemPricesSettings).showInFitEditorSuggestedItems
    }

    override fun set(value: Any?) {
        (receiver as StoredEveItemPricesSettings).showInFitEditorSuggestedItems = value as Boolean
    }
}
