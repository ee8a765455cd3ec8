/*
 * Maps a fitted module to its unchargedArmorHpRepaired attribute property, serving as an
 * effect-property selector function.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object ArmorRepairAmountProperty : (Module) -> AttributeProperty<*> {
	override fun invoke(module: Module): AttributeProperty<*> {
		return module.unchargedArmorHpRepaired
	}
}
