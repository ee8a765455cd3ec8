/*
 * Shows how strongly a module changes properties of the fit's warfare buffs. The supplied function
 * picks property-and-inversion pairs from the fit's warfare buffs. For each pair, the first effect
 * the module applies to that property is taken, and its magnitude is negated when the pair is
 * marked inverted. The resulting magnitudes are then collapsed into one percentage text.
 */
package ixlavik.ui.fiteditor.effects

import kotlin.math.abs
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.WarfareBuffs

/**
 * EffectSource for modules that affect properties of the fit's warfare buffs.
 * Displays the magnitudes of the module's effects on those properties.
 */
class WarfareBuffEffectsSource(
    description: String,
    private val warfareBuffProperties: (WarfareBuffs) -> List<Pair<AttributeProperty<Double>, Boolean>>,
) : DisplayedEffectSource<ModuleInfo>(description) {
    override fun valueOrMissingText(
        fit: Fit,
        affectingItemInfo: ModuleInfo,
        isCondensedDesc: Boolean,
    ): ValueOrMissing {
        // Properties the module does not affect are dropped, and only the first applied effect on
        // each property counts.
        val effectsOnWarfareBuffs =
            warfareBuffProperties(fit.warfareBuffs).mapNotNull { (property, isInverted) ->
                val effectsAppliedToProperty =
                    affectingItemInfo.appliedEffects[property]

                if (effectsAppliedToProperty.isNullOrEmpty()) {
                    null
                } else {
                    effectsAppliedToProperty.first() to isInverted
                }
            }

        // Effects without a magnitude are dropped, so this list may be empty.
        val magnitudes =
            effectsOnWarfareBuffs.mapNotNull { (effect, isInverted) ->
                effect.magnitude?.let { if (isInverted) -it else it }
            }

        return when {
            // For example, [0.1, 0.1] shows a single signed value.
            magnitudes.size == 1 || magnitudes.distinct().size == 1 ->
                Value(toValueText(magnitudes.first(), isCondensedDesc))

            // For example, [0.1, -0.1] shows ± followed by the unsigned text for 0.1.
            magnitudes.distinctBy { abs(it) }.size == 1 ->
                // The magnitudes differ only in sign
                Value("±" + toValueText(abs(magnitudes.first()), isCondensedDesc, withSign = false))

            else ->
                Value(magnitudes.joinToString(" | ") { toValueText(it, isCondensedDesc) })
        }
    }

    /**
     * withSign defaults to true, so single and joined values keep their sign.
     */
    private fun toValueText(
        value: Double,
        isCondensed: Boolean,
        withSign: Boolean = true,
    ) = value.asStandardPercentage(isCondensed, withSign)
}
