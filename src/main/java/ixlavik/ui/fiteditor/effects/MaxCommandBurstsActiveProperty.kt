/*
 * Maps a fitted module to its maxGroupActive attribute property, serving as an effect-property
 * selector.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object MaxCommandBurstsActiveProperty : (Module) -> AttributeProperty<*> {
	override fun invoke(module: Module): AttributeProperty<*> {
		return module.maxGroupActive
	}
}
