/*
 * Maps a fitted module to its miningResidueProbability attribute property, serving as an
 * effect-property selector function.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object MiningResidueProbabilityProperty : (Module) -> AttributeProperty<*> {
	override fun invoke(module: Module): AttributeProperty<*> {
		return module.miningResidueProbability
	}
}
