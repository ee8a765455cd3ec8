package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.WarfareBuffs

/**
 * Function that returns a single-element list with the warfare buff property (and whether its effect is inverted)
 * selected by [warfareBuffProperty].
 */
class WarfareBuffEffectFunction(
    private val warfareBuffProperty: (WarfareBuffs) -> Pair<AttributeProperty<Double>, Boolean>,
) : (WarfareBuffs) -> List<Pair<AttributeProperty<Double>, Boolean>> {
    /**
     * Wraps the one selected property in a list, so it fits where a list of buff properties is
     * expected.
     */
    override fun invoke(warfareBuffs: WarfareBuffs): List<Pair<AttributeProperty<Double>, Boolean>> =
        listOf(warfareBuffProperty(warfareBuffs))
}
