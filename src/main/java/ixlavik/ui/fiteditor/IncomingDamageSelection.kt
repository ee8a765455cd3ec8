/*
 * Tests whether a DamageEffect came from one chosen source of incoming damage. Each variant first
 * checks the effect's subtype, then compares one value: damage type, charge type, drone group type
 * or fit handle. An effect of a different subtype never matches.
 */
package ixlavik.ui.fiteditor

import eve.data.DamageType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.DamageEffect

internal sealed interface IncomingDamageSelection {
    fun matches(effect: DamageEffect): Boolean

    class ExactDamage(val damageType: DamageType) : IncomingDamageSelection {
        override fun matches(effect: DamageEffect): Boolean {
            return effect is DamageEffect.ExactType && effect.damageType == damageType
        }
    }

    class Ammo(val chargeType: ChargeType) : IncomingDamageSelection {
        override fun matches(effect: DamageEffect): Boolean {
            return effect is DamageEffect.Ammo && effect.chargeType == chargeType
        }
    }

    class Drone(val droneType: DroneType) : IncomingDamageSelection {
        override fun matches(effect: DamageEffect): Boolean {
            // Only the group's type is compared, so any drone group of this type matches.
            return effect is DamageEffect.Drone && effect.droneGroup.type == droneType
        }
    }

    class Fit(val source: FitHandle) : IncomingDamageSelection {
        override fun matches(effect: DamageEffect): Boolean {
            // The effect's source is first mapped to its handle through IxlavikContext.fits, then
            // compared with equality.
            return effect is DamageEffect.Fit &&
                IxlavikContext.fits.handleOf(effect.source) == source
        }
    }
}
