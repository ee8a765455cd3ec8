/*
 * Maps a charge to its missileExplosionVelocity attribute property, serving as an effect-property
 * selector function.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Charge

internal object MissileExplosionVelocityProperty : (Charge) -> AttributeProperty<*> {
	override fun invoke(charge: Charge): AttributeProperty<*> {
		return charge.missileExplosionVelocity
	}
}
