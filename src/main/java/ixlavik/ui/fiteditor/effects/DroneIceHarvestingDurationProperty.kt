/*
 * Maps a drone group to its activationDuration attribute property, serving as an effect-property
 * selector function here.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.DroneGroup

internal object DroneIceHarvestingDurationProperty : (DroneGroup) -> AttributeProperty<*> {
	override fun invoke(droneGroup: DroneGroup): AttributeProperty<*> {
		return droneGroup.activationDuration
	}
}
