/*
 * Maps a charge to its missileExplosionRadius attribute property, serving as an effect-property
 * selector function.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Charge

internal object MissileExplosionRadiusProperty : (Charge) -> AttributeProperty<*> {
	override fun invoke(charge: Charge): AttributeProperty<*> {
		return charge.missileExplosionRadius
	}
}
