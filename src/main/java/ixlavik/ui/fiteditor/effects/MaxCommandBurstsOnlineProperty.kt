/*
 * Maps a fitted module to its maxGroupOnline attribute property, serving as an effect-property
 * selector.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object MaxCommandBurstsOnlineProperty : (Module) -> AttributeProperty<*> {
	override fun invoke(module: Module): AttributeProperty<*> {
		return module.maxGroupOnline
	}
}
