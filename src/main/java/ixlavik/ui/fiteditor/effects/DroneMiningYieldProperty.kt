/*
 * Maps a drone group to its miningAmount attribute property, serving as an effect-property
 * selector function.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.DroneGroup

internal object DroneMiningYieldProperty : (DroneGroup) -> AttributeProperty<*> {
	override fun invoke(droneGroup: DroneGroup): AttributeProperty<*> {
		return droneGroup.miningAmount
	}
}
