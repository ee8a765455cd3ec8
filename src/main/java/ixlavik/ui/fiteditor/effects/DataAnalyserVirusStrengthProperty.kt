/*
 * Maps a fitted module to its virusStrength attribute property, serving as an effect-property
 * selector function.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object DataAnalyserVirusStrengthProperty : (Module) -> AttributeProperty<*> {
	override fun invoke(module: Module): AttributeProperty<*> {
		return module.virusStrength
	}
}
