/*
 * Maps a fitted module to its miningCritChance attribute property, serving as an effect-property
 * selector.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object MiningCritChanceProperty : (Module) -> AttributeProperty<*> {
	override fun invoke(module: Module): AttributeProperty<*> {
		return module.miningCritChance
	}
}
