/*
 * Maps a charge to its missileVelocity attribute property, serving as an effect-property selector.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Charge

internal object MissileVelocityProperty : (Charge) -> AttributeProperty<*> {
	override fun invoke(charge: Charge): AttributeProperty<*> {
		return charge.missileVelocity
	}
}
