/*
 * Describes a module's effect by reading a value from the charge loaded in that module and
 * formatting it.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Charge

internal class ChargePropertyEffectSource<T>(
        private val value: (Charge) -> T?,
        description: String,
        private val formatValue: (T, isCondensed: Boolean) -> String)
    : DisplayedEffectSource<ModuleInfo>(description) {
    companion object {
        /**
         * Unwraps the attribute property to its value, so a charge that lacks the property maps to
         * null.
         */
        fun <T> fromProperty(property: (Charge) -> AttributeProperty<T>?, description: String,
                             formatValue: (T, isCondensed: Boolean) -> String) =
                ChargePropertyEffectSource({ property(it)?.value }, description, formatValue)

        /**
         * This form's one-argument formatter resolves to the secondary constructor below.
         */
        fun <T> fromProperty(property: (Charge) -> AttributeProperty<T>?, description: String,
                             formatValue: (T) -> String) =
                ChargePropertyEffectSource({ property(it)?.value }, description, formatValue)
    }

    /**
     * Adapts a formatter with no condensed flag by ignoring that flag.
     */
    constructor(
            value: (Charge) -> T?, description: String, formatValue: (T) -> String
    ) : this(value, description, { value, _ -> formatValue(value) })


    override fun valueOrMissingText(
        fit: Fit, affectingItemInfo: ModuleInfo,
        isCondensedDesc: Boolean): ValueOrMissing? {
        // Returns null both when no charge is loaded and when the charge gives no value. Neither
        // case produces a missing result.
        val charge = affectingItemInfo.module.loadedCharge ?: return null
        val value = value(charge) ?: return null
        return valueOr(formatValue(value, isCondensedDesc), null)
    }
}
