/*
 * Computes the net fractional change in missile flight distance, taken as velocity times flight
 * time, that the applied effects cause. It looks up the affected charge velocity and flight-time
 * properties, turns each one's cumulative effects into a multiplier, then multiplies both and
 * subtracts one.
 */
package ixlavik.ui.fiteditor.effects

import eve.data.AttributeModifier
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object MissileFlightDistanceEffectSource : GenericDisplayedEffectSource(
	"missile flight distance"
) {
	override fun valueOrMissingText(
		fit: Fit,
		appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
		isCondensedDesc: Boolean,
	): ValueOrMissing? {
		val missing = Missing("No missiles fitted")

		val velocityProperty = with(CommonEffectSources) {
			fit.anyAffectedChargeProperty(appliedEffects.keys, MissileFlightDistanceVelocityProperty)
		}
		val flightTimeProperty = with(CommonEffectSources) {
			fit.anyAffectedChargeProperty(appliedEffects.keys, MissileFlightDistanceFlightTimeProperty)
		}
		// A side with no affected property counts as multiplier 1; only when both are missing are
		// no missiles reported.
		if (velocityProperty == null && flightTimeProperty == null) {
			return missing
		}

		val velocityEffects = appliedEffects[velocityProperty].orEmpty()
		val totalVelocityMod =
			if (velocityEffects.isEmpty()) 1.0
			else velocityEffects.cumulativeMagnitude(false) ?: return null
		// ADD_PERCENT totals become multipliers, e.g. 10 gives 1.1; other operations already give
		// one.
		val velocityMod =
			if (velocityEffects.operation() == AttributeModifier.Operation.ADD_PERCENT) {
				1 + totalVelocityMod / 100
			} else {
				totalVelocityMod
			}

		val flightTimeEffects = appliedEffects[flightTimeProperty].orEmpty()
		val totalFlightTimeMod =
			if (flightTimeEffects.isEmpty()) 1.0
			else flightTimeEffects.cumulativeMagnitude(false) ?: return null
		val flightTimeMod =
			if (flightTimeEffects.operation() == AttributeModifier.Operation.ADD_PERCENT) {
				1 + totalFlightTimeMod / 100
			} else {
				totalFlightTimeMod
			}

		// E.g. 1.1 and 1.2 give 0.32; zero hides the entry.
		val mod = velocityMod * flightTimeMod - 1

		return if (mod == 0.0) {
			null
		} else {
			Value(mod.fractionText(isCondensedDesc))
		}
	}
}
