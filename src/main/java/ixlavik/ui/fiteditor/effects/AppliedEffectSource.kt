/*
 * Turns the effects recorded against one property of a fit into display text for a described
 * effect source. A lookup function picks the property from the fit and from the set of properties
 * that currently have applied effects. valueOrMissingText then reads that property's effects and
 * formats their magnitude with the stored formatter. The companion factories adapt simpler lookups
 * and formatters to the private constructor.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Reads a property of an entity affecting something on the fit to calculate the effect and describes it
 */
internal class AppliedEffectSource private constructor(
    private val property: (Fit, affectedProperties: Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
    private val isInvertedProperty: Boolean,
    description: String,
    private val absoluteValue: (Double, Boolean, isCondensed: Boolean) -> String,
    missingText: String? = null
) : GenericDisplayedEffectSource(description) {
    /**
     * Built once for each source. It is null when no missing text is given, so the
     * mandatory-property factories return null instead of a Missing value when a lookup fails.
     */
    private val missing = missingText?.let(::Missing)

    override fun valueOrMissingText(
        fit: Fit, appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCondensedDesc: Boolean
    ): ValueOrMissing? {
        // Three cases return the same missing result: no property is found, no effects are stored
        // for it, or the stored collection is empty. A key that maps to an empty collection is
        // treated like an absent key.
        val property = property(fit, appliedEffects.keys) ?: return missing
        val effects = appliedEffects[property] ?: return missing
        if (effects.isEmpty()) return missing
        // The inversion flag, the condensed flag and the three-argument formatter are all passed
        // to effectMagnitudeAsText, which builds the text from the whole collection of effects.
        val value = effects.effectMagnitudeAsText(isInvertedProperty, isCondensedDesc, this.absoluteValue)
        return valueOr(value, null)
    }

    companion object {
        /**
         * Optional lookups may return null and receive the set of affected properties, so they can
         * choose a property that actually has effects. A missing-items text is required here.
         */
        fun fromOptionalProperty(affectingItemProperty: (Fit, affectedProperties: Set<AttributeProperty<*>>)
        -> AttributeProperty<*>?, isInvertedProperty: Boolean = false,
                                 description: String, valueFormatter: (Double, Boolean, isCondensed: Boolean) -> String,
                                 missingItemsText: String) = AppliedEffectSource(affectingItemProperty, isInvertedProperty, description,
                valueFormatter, missingItemsText)

        /**
         * Same as the form above, but for formatters with no condensed flag; the adapter drops
         * that flag.
         */
        fun fromOptionalProperty(affectingItemProperty: (Fit, affectedProperties: Set<AttributeProperty<*>>)
        -> AttributeProperty<*>?, isInvertedProperty: Boolean = false,
                                 description: String, valueFormatter: (Double, Boolean) -> String,
                                 missingItemsText: String) = AppliedEffectSource(
                affectingItemProperty, isInvertedProperty, description, { value, withSign, _ -> valueFormatter(value, withSign) },
                missingItemsText)

        /**
         * Mandatory lookups use only the fit and ignore the affected-property set. No missing text
         * is passed, so a failed lookup yields null.
         */
        fun fromMandatoryProperty(affectingItemProperty: (Fit) -> AttributeProperty<*>,
                                  isInvertedProperty: Boolean = false, description: String,
                                  valueFormatter: (Double, Boolean, isCondensed: Boolean) -> String) =
                AppliedEffectSource({ fit, _ -> affectingItemProperty(fit) }, isInvertedProperty, description, valueFormatter)

        fun fromMandatoryProperty(affectingItemProperty: (Fit) -> AttributeProperty<*>,
                                  isInvertedProperty: Boolean = false, description: String,
                                  valueFormatter: (Double, Boolean) -> String) =
                AppliedEffectSource(
                        { fit, _ -> affectingItemProperty(fit) }, isInvertedProperty, description,
                        { value, withSign, _ -> valueFormatter(value, withSign) })
    }
}
