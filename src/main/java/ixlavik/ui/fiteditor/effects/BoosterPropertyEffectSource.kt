/*
 * Describes an effect by reading one attribute of the booster that causes it and formatting that
 * attribute's value.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Booster

internal class BoosterPropertyEffectSource<T>(
        val property: (Booster) -> AttributeProperty<T>?,
        description: String,
        private val formatValue: (T, isCondensed: Boolean) -> String
) : DisplayedEffectSource<AffectingItemInfo<Booster>>(description) {
    /**
     * Wraps a formatter that takes only the value; the condensed flag is ignored.
     */
    constructor(property: (Booster) -> AttributeProperty<T>?, description: String,
                formatValue: (T) -> String) : this(property, description, { value, _ -> formatValue(value) })

    override fun valueOrMissingText(
        fit: Fit, affectingItemInfo: AffectingItemInfo<Booster>, isCondensedDesc: Boolean): ValueOrMissing? {
        val booster = affectingItemInfo.item
        // A booster that lacks this property gives null, not a missing result, so no missing text
        // is shown.
        val property = property(booster) ?: return null
        return valueOr(formatValue(property.value, isCondensedDesc), null)
    }
}
