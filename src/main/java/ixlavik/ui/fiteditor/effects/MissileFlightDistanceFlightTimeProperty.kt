/*
 * Maps a charge to its missileFlightTime property, the flight-time selector used for flight
 * distance.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Charge

internal object MissileFlightDistanceFlightTimeProperty : (Charge) -> AttributeProperty<*> {
	override fun invoke(charge: Charge): AttributeProperty<*> {
		return charge.missileFlightTime
	}
}
