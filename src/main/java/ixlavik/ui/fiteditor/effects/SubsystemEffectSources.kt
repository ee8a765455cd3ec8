/*
 * Builds a fixed catalog of effect sources for subsystem attributes. Each source pairs a selector
 * that picks one AttributeProperty<Double> from a Subsystem with a description and a formatter
 * that turns the value into display text. Most entries are percentages built through
 * percentagePropertySource, which can negate the value before passing it to
 * asStandardPercentageNullIfZero. The core, defensive, offensive and propulsion helpers select the
 * property by its index within that bonus group of the subsystem. Flat bonuses use a unit-specific
 * signed formatter. The public functions at the end choose their description wording from a
 * ShipType and need an EveData context.
 */
package ixlavik.ui.fiteditor.effects

import eve.data.EveData
import eve.data.asCapacitorEnergy
import eve.data.asCpu
import eve.data.asDistance
import eve.data.asDroneBandwidth
import eve.data.asDroneCapacity
import eve.data.asHitPoints
import eve.data.asPower
import eve.data.asSignatureRadius
import eve.data.asVolume
import eve.data.millisAsTimeSec
import eve.data.toString
import eve.data.typeid.isLegion
import eve.data.typeid.isLoki
import eve.data.typeid.isProteus
import eve.data.typeid.isTengu
import eve.data.types.ShipType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Subsystem

/**
 * Every val is created when the object is first initialized, in declaration order. The private
 * helpers are functions, so they can be called from these initializers even though they are
 * declared further down.
 */
object SubsystemEffectSources {
	/**
	 * Not inverted, so the attribute value is formatted as it stands, with the condensed flag
	 * passed through.
	 */
	val POWER_OUTPUT_PCT_BONUS = percentagePropertySource(
			Subsystem::powerOutputPctBonusSelector,
			description = "power output")

	val CPU_OUTPUT_PCT_BONUS = percentagePropertySource(
			Subsystem::cpuOutputPctBonusSelector,
			description = "cpu output")

	/**
	 * This formatter takes only one argument, so its text cannot vary with condensed mode.
	 * withSign = true prints an explicit sign on the power amount.
	 */
	val POWER_OUTPUT_FLAT_BONUS = SubsystemPropertyEffectSource(
			Subsystem::powerOutputFlatBonusSelector,
			"power output") { value -> value.asPower(withSign = true)
		}

	val CPU_OUTPUT_FLAT_BONUS = SubsystemPropertyEffectSource(
			Subsystem::cpuOutputFlatBonusSelector,
			"cpu output") { value -> value.asCpu(withSign = true)
		}

	val CAPACITOR_CAPACITY_FLAT_BONUS = SubsystemPropertyEffectSource(
			Subsystem::capacitorCapacityFlatBonusSelector,
			"capacitor capacity") { value -> value.asCapacitorEnergy(withSign = true)
		}

	/**
	 * Index 0 is a position in the subsystem's core bonus list, not a fixed attribute. Several
	 * entries share it, for example sensor strength and overheat damage. The subsystem whose
	 * effect list uses a source decides which meaning applies.
	 */
	val CAPACITOR_CAPACITY_PCT_BONUS = coreBonusPctProperty(0, "capacitor capacity")

	val CAPACITOR_RECHARGE_TIME_BONUS = coreBonusPctProperty(0, "capacitor recharge time")

	/**
	 * inverted = true negates the value before formatting, so an attribute of -10 is shown as a
	 * change of 10 with the opposite sign.
	 */
	val ENERGY_WARFARE_RESISTANCE_BONUS = coreBonusPctProperty(1, "energy warfare resistance", true)

	val SENSOR_DAMPENER_RESISTANCE_BONUS = coreBonusPctProperty(2, "sensor dampener resistance", true)

	val WEAPON_DISRUPTION_RESISTANCE_BONUS = coreBonusPctProperty(2, "weapon disruption resistance", true)

	val SENSOR_STRENGTH_BONUS = coreBonusPctProperty(0, "sensor strength")

	val TARGETING_RANGE_BONUS = coreBonusPctProperty(1, "targeting range")

	val SCAN_RESOLUTION_BONUS = coreBonusPctProperty(2, "scan resolution")

	/**
	 * Formats a plain signed count through the toString extension from eve.data, with no unit.
	 */
	val MAX_LOCKED_TARGET_BONUS = SubsystemPropertyEffectSource(
			Subsystem::maxLockedTargetBonusSelector,
			"max. locked targets") { value -> value.toString(true)
		}

	val SHIELD_HITPOINTS_PCT_BONUS = defensiveBonusPctProperty(0, "shield HP")

	val ARMOR_HITPOINTS_PCT_BONUS = defensiveBonusPctProperty(0, "armor HP")

	val BUFFER_PCT_BONUS = defensiveBonusPctProperty(0, "shield and armor HP")

	val ARMOR_HARDENER_OVERHEAT_BONUS = defensiveBonusPctProperty(1, "benefit of overheating armor hardeners")

	val SHIELD_HARDENER_OVERHEAT_BONUS = defensiveBonusPctProperty(1, "benefit of overheating shield hardeners")

	val RESIST_HARDENER_OVERHEAT_BONUS = defensiveBonusPctProperty(1, "benefit of overheating shield and armor hardeners")

	/**
	 * withUnits = false leaves the unit label off, while withSign still prints the sign. The armor
	 * and structure entries below do the same.
	 */
	val SHIELD_HITPOINTS_FLAT_BONUS = SubsystemPropertyEffectSource(
			Subsystem::shieldHitpointsFlatBonusSelector,
			"shield HP") { value -> value.asHitPoints(withUnits = false, withSign = true)
		}

	val ARMOR_HITPOINTS_FLAT_BONUS = SubsystemPropertyEffectSource(
			Subsystem::armorHitpointsFlatBonusSelector,
			"armor HP") { value -> value.asHitPoints(withUnits = false, withSign = true)
		}

	val STRUCTURE_HITPOINTS_FLAT_BONUS = SubsystemPropertyEffectSource(
			Subsystem::structureHitpointsFlatBonusSelector,
			"structure HP") { value -> value.asHitPoints(withUnits = false, withSign = true)
		}

	/**
	 * Penalty entries keep the attribute's own sign, so the formatter shows whichever direction
	 * the value has.
	 */
	val SIGNATURE_RADIUS_PENALTY = SubsystemPropertyEffectSource(
			Subsystem::signatureRadiusPenaltySelector,
			"signature radius") { value -> value.asSignatureRadius(withSign = true)
		}

	val REDUCTION_IN_ARMOR_PLATE_MASS_PENALTY = percentagePropertySource(
			Subsystem::reductionInArmorPlateMassPenaltySelector,
			description = "armor plate mass penalty")

	val NEUT_AMOUNT_BONUS = coreBonusPctProperty(1, "energy draining amount")

	val OVERHEATING_NEUTS_BONUS = coreBonusPctProperty(2, "benefit of overheating energy draining modules")

	val REDUCTION_IN_OVERHEAT_DAMAGE = coreBonusPctProperty(0, "module overheating damage")

	val REDUCTION_IN_FITTING_NEUTS = percentagePropertySource(
			Subsystem::reductionInFittingNeutsSelector,
			description = "PG and CPU need for energy draining modules")

	val SCANNING_PROBE_STRENGTH_BONUS = defensiveBonusPctProperty(1, "bonus to scan probe strength")

	// The attribute is a multiplier, so it is shown as the percentage change it causes
	val REDUCTION_IN_CLOAK_CPU_NEED = SubsystemPropertyEffectSource(
			Subsystem::reductionInCloakCpuNeedSelector,
			"CPU need for cloaking devices") { value, isCondensedDesc -> asStandardPercentageNullIfZero(100 * (value - 1.0), isCondensedDesc, true)
		}

	/**
	 * The attribute is read as milliseconds and shown as seconds. No sign option is passed, unlike
	 * the other flat bonuses.
	 */
	val CLOAK_REACTIVATION_DELAY = SubsystemPropertyEffectSource(
			Subsystem::cloakReactivationDelaySelector,
			"cloak reactivation delay") { value -> value.millisAsTimeSec()
		}

	val CARGO_CAPACITY_BONUS = SubsystemPropertyEffectSource(
			Subsystem::cargoCapacityBonusSelector,
			"cargo capacity") { value -> value.asVolume(withSign = true)
		}

	/**
	 * Shares offensive index 1 with ACCELERATED_EJECTION_BAY_MISSILE_DAMAGE_BONUS. Only the
	 * description differs, so the two are told apart by which subsystem's effect list uses them.
	 */
	val ASSAULT_OPTIMIZATION_MISSILE_DAMAGE_BONUS = offensiveBonusPctProperty(
			1,
			"light, heavy and heavy assault missile damage")

	val ACCELERATED_EJECTION_BAY_MISSILE_DAMAGE_BONUS = offensiveBonusPctProperty(
			1,
			"kinetic light, heavy and heavy assault missile damage")

	val MISSILE_EXPLOSION_VELOCITY_BONUS = offensiveBonusPctProperty(2, "missile explosion velocity")

	val REDUCTION_IN_MEDIUM_LAUNCHER_FITTING = percentagePropertySource(
			Subsystem::reductionInMediumLauncherFittingSelector,
			description = "PG and CPU need for cruiser-sized missile launchers")

	/**
	 * Same text as DRONE_DAMAGE_AND_HITPOINTS_BONUS, but it reads offensive index 2 instead of 0.
	 */
	val DRONE_DAMAGE_BONUS = offensiveBonusPctProperty(2, "drone damage and HP")

	val DRONE_BANDWIDTH_BONUS = SubsystemPropertyEffectSource(
			Subsystem::droneBandwidthBonusSelector,
			"drone bandwidth") { value -> value.asDroneBandwidth(withSign = true)
		}

	val DRONE_CAPACITY_BONUS = SubsystemPropertyEffectSource(
			Subsystem::droneCapacityBonusSelector,
			"drone bay capacity") { value -> value.asDroneCapacity(withSign = true)
		}

	val MEDIUM_ENERGY_TURRET_DAMAGE_BONUS = offensiveBonusPctProperty(0, "medium energy turret damage")

	val MEDIUM_ENERGY_TURRET_OPTIMAL_RANGE_BONUS = offensiveBonusPctProperty(2, "medium energy turret optimal range")

	val MEDIUM_ENERGY_TURRET_ACTIVATION_COST_BONUS = offensiveBonusPctProperty(1, "medium energy turret activation cost")

	val REDUCTION_IN_MEDIUM_ENERGY_TURRET_FITTING = percentagePropertySource(
			Subsystem::reductionInMediumEnergyTurretFittingSelector,
			description = "PG and CPU need for medium energy turrets")

	val MEDIUM_HYBRID_TURRET_DAMAGE_BONUS = offensiveBonusPctProperty(1, "medium hybrid turret damage")

	val MEDIUM_HYBRID_TURRET_OPTIMAL_RANGE_BONUS = offensiveBonusPctProperty(0, "medium hybrid turret optimal range")

	val MEDIUM_HYBRID_TURRET_FALLOFF_BONUS = offensiveBonusPctProperty(0, "medium hybrid turret falloff")

	val MEDIUM_HYBRID_TURRET_TRACKING_SPEED_BONUS = offensiveBonusPctProperty(2, "medium hybrid turret tracking speed")

	val REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING = percentagePropertySource(
			Subsystem::reductionInMediumHybridTurretFittingSelector,
			description = "PG and CPU need for medium hybrid turrets")

	val MEDIUM_PROJECTILE_TURRET_DAMAGE_BONUS = offensiveBonusPctProperty(1, "medium projectile turret damage")

	val MEDIUM_PROJECTILE_TURRET_OPTIMAL_AND_FALLOFF_BONUS = offensiveBonusPctProperty(0, "medium projectile turret optimal and falloff")

	val MEDIUM_PROJECTILE_TURRET_TRACKING_SPEED_BONUS = offensiveBonusPctProperty(2, "medium projectile turret tracking speed")

	val REDUCTION_IN_MEDIUM_PROJECTILE_TURRET_FITTING = percentagePropertySource(
			Subsystem::reductionInMediumProjectileTurretFittingSelector,
			description = "PG and CPU need for medium projectile turrets")

	val DRONE_DAMAGE_AND_HITPOINTS_BONUS = offensiveBonusPctProperty(0, "drone damage and HP")

	val DRONE_VELOCITY_AND_TRACKING_SPEED_BONUS = offensiveBonusPctProperty(1, "drone velocity and tracking speed")

	val ECM_TARGETED_ECM_STRENGTH_AND_OPTIMAL_BONUS = coreBonusPctProperty(1, "targeted ECM optimal range and strength")

	val OVERHEATING_TARGETED_ECM_BONUS = coreBonusPctProperty(2, "benefit of overheating targeted ECM")

	val WEB_RANGE_BONUS = coreBonusPctProperty(1, "stasis webifier range")

	val WEB_OVERHEATING_BONUS = coreBonusPctProperty(2, "benefit of overheating stasis webifiers")

	val WARP_DISRUPTION_RANGE_BONUS = coreBonusPctProperty(1, "warp scrambler and disruptor range")

	val WARP_DISRUPTION_OVERHEATING_BONUS = coreBonusPctProperty(2, "benefit of overheating warp scramblers and disruptors")

	val REDUCTION_IN_MED_REMOTE_SHIELD_BOOSTER_FITTING = percentagePropertySource(
			Subsystem::reductionInMedRemoteShieldBoosterFittingSelector,
			description = "PG and CPU need for medium remote shield boosters")

	val REDUCTION_IN_MED_REMOTE_ARMOR_REPAIRER_FITTING = percentagePropertySource(
			Subsystem::reductionInMedRemoteArmorRepairerFittingSelector,
			description = "PG and CPU need for medium remote armor repairers")

	val REDUCTION_IN_COMMAND_BURST_FITTING = percentagePropertySource(
			Subsystem::reductionInCommandBurstFittingSelector,
			description = "PG and CPU need for command bursts")

	val REMOTE_ARMOR_REPAIRER_OPTIMAL_BONUS = percentagePropertySource(
			Subsystem::remoteArmorRepairerOptimalBonusSelector,
			description = "remote armor repairer optimal range")

	val REMOTE_ARMOR_REPAIRER_FALLOFF_BONUS = percentagePropertySource(
			Subsystem::remoteArmorRepairerFalloffBonusSelector,
			description = "remote armor repairer falloff")

	val REMOTE_SHIELD_BOOSTER_FALLOFF_BONUS = percentagePropertySource(
			Subsystem::remoteShieldBoosterFalloffBonusSelector,
			description = "remote shield booster falloff")

	val COMMAND_BURST_RANGE_BONUS = percentagePropertySource(
			Subsystem::commandBurstRangeBonusSelector,
			description = "range of command burst effect")

	/**
	 * WARP_SPEED_INVERTED_BONUS below reads the same property with the sign flipped. The choice
	 * between them depends on the sign convention of the subsystem's attribute.
	 */
	val WARP_SPEED_BONUS = propulsionBonusPctProperty(1, "warp speed")

	val WARP_SPEED_INVERTED_BONUS = propulsionBonusPctProperty(1, "warp speed", true)

	val WARP_CAPACITOR_NEED_BONUS = propulsionBonusPctProperty(0, "capacitor need for warp")

	val INTERDICTION_NULLIFIER_DURATION_BONUS = percentagePropertySource(
			Subsystem::interdictionNullifierDurationBonusSelector,
			description = "interdiction nullifier duration")

	val REDUCTION_IN_INTERDICTION_NULLIFIER_REACTIVATION_DELAY = percentagePropertySource(
			Subsystem::reductionInInterdictionNullifierReactivationDelaySelector,
			description = "interdiction nullifier reactivation delay")

	val REDUCTION_IN_INTERDICTION_NULLIFIER_MAX_TARGETING_RANGE_PENALTY = percentagePropertySource(
			Subsystem::reductionInInterdictionNullifierMaxTargetingRangePenaltySelector,
			description = "interdiction nullifier max. targeting range penalty")

	val INERTIA_MODIFIER_PENALTY = percentagePropertySource(
			Subsystem::inertiaModifierPenaltySelector,
			description = "inertia modifier")

	val MAX_TARGETING_RANGE_BONUS = SubsystemPropertyEffectSource(
			Subsystem::maxTargetingRangeBonusSelector,
			"targeting range") { value -> value.asDistance(withSign = true)
		}

	val AFTERBURNER_SPEED_BONUS = propulsionBonusPctProperty(0, "afterburner speed")

	val REDUCTION_IN_MWD_SIG_RADIUS_PENALTY = propulsionBonusPctProperty(1, "microwarpdrive signature radius penalty")

	val PROPMOD_OVERHEATING_BONUS = propulsionBonusPctProperty(1, "benefit of overheating ABs and MWDs")

	val REDUCTION_IN_PROPMOD_ACTIVATION_COST = propulsionBonusPctProperty(0, "reduction in activation cost of ABs and MWDs")

	val MAX_SPEED_BONUS = propulsionBonusPctProperty(0, "max. velocity")

	/**
	 * Inverted, so a negative agility attribute is shown with a positive sign.
	 */
	val AGILITY_BONUS = propulsionBonusPctProperty(1, "agility", true)

	/**
	 * inverted has a default and comes before description, so callers that omit inverted must pass
	 * description by name. The lambda negates the value only when inverted is true. It passes the
	 * condensed flag and true to asStandardPercentageNullIfZero, the same trailing argument used
	 * by REDUCTION_IN_CLOAK_CPU_NEED.
	 */
	private fun percentagePropertySource(
			property: (Subsystem) -> AttributeProperty<Double>,
			inverted: Boolean = false,
			description: String,
	) = SubsystemPropertyEffectSource(
			property,
			description) { value, isCondensedDesc ->
				asStandardPercentageNullIfZero(
						if (inverted) -value
						else value,
						isCondensedDesc,
						true) }

	/**
	 * The index is fixed when the source is built. The selector lambda applies it later to each
	 * Subsystem it is given. The three helpers below follow the same pattern for their own bonus
	 * groups.
	 */
	private fun coreBonusPctProperty(
			index: Int, description: String,
			inverted: Boolean = false,
	) = percentagePropertySource(
			{ it.coreBonusProperty(index) },
			inverted,
			description)

	/**
	 * Reads from the defensive bonus group. The shield HP, armor HP and combined buffer entries
	 * all use index 0 of it.
	 */
	private fun defensiveBonusPctProperty(
			index: Int,
			description: String,
			inverted: Boolean = false,
	) = percentagePropertySource(
			{ it.defensiveBonusProperty(index) },
			inverted,
			description)

	/**
	 * Reads from the offensive bonus group.
	 */
	private fun offensiveBonusPctProperty(
			index: Int,
			description: String,
			inverted: Boolean = false,
	) = percentagePropertySource(
			{ it.offensiveBonusProperty(index) },
			inverted,
			description)

	/**
	 * Reads from the propulsion bonus group.
	 */
	private fun propulsionBonusPctProperty(
			index: Int,
			description: String,
			inverted: Boolean = false,
	) = percentagePropertySource(
			{ it.propulsionBonusProperty(index) },
			inverted,
			description)

	/**
	 * A function rather than a val because callers supply the property index. Each call builds a
	 * new source. It is always inverted, so the value is shown with its sign flipped.
	 */
	fun mediumMissileLauncherRofBonus(
			propertyIndex: Int,
	) = offensiveBonusPctProperty(propertyIndex, "cruiser-sized missile launcher rate of fire", true)

	/**
	 * Like mediumMissileLauncherRofBonus, but not inverted and with a velocity description.
	 */
	fun mediumMissileVelocityBonusProperty(
			propertyIndex: Int,
	) = offensiveBonusPctProperty(propertyIndex, "heavy and heavy assault missile velocity")

	/**
	 * The EveData context is never used by name here. It only makes the hull checks such as
	 * isLegion available.
	 */
	context(_: EveData)
	/**
	 * The when branches are checked top to bottom and the first match wins. Legion and Proteus
	 * share the armor wording, and any other hull gets the generic text. The value is read from
	 * defensive index 0.
	 */
	fun defensiveRepBonus(shipType: ShipType) = defensiveBonusPctProperty(
			0,
			when {
				shipType.isLegion() || shipType.isProteus() -> "armor HP repaired"
				shipType.isTengu() -> "shield HP boosted"
				shipType.isLoki() -> "shield boost and armor repair amount"
				else -> "HP repaired"
			})

	context(_: EveData)
	/**
	 * Uses the same hull grouping as defensiveRepBonus but reads defensive index 2.
	 */
	fun defensiveRepOverheatBonus(shipType: ShipType) = defensiveBonusPctProperty(
			2,
			when {
				shipType.isLegion() || shipType.isProteus() -> "benefit of overheating armor repairers"
				shipType.isTengu() -> "benefit of overheating shield boosters"
				shipType.isLoki() -> "benefit of overheating shield boosters and armor repairers"
				else -> "benefit of overheating repairers"
			})

	context(_: EveData)
	/**
	 * Each branch ends with a space, so the prefix joins cleanly onto the fixed suffix. For
	 * example, a Tengu gives "shield, skirmish and information command burst strength and
	 * duration". An unmatched hull gets an empty prefix, leaving only "command burst strength and
	 * duration".
	 */
	fun offensiveCommandBurstBonus(shipType: ShipType) = offensiveBonusPctProperty(
			0,
			when {
				shipType.isLegion() || shipType.isProteus() -> "armor, skirmish and information "
				shipType.isTengu() -> "shield, skirmish and information "
				shipType.isLoki() -> "armor, shield and skirmish "
				else -> ""
			} + "command burst strength and duration")

	context(_: EveData)
	/**
	 * The hull-specific module wording is appended to the fixed "activation cost of " prefix. The
	 * value is read from offensive index 1.
	 */
	fun offensiveRemoteRepairActivationReduction(shipType: ShipType) = offensiveBonusPctProperty(
			1,
			"activation cost of " + when {
				shipType.isLegion() || shipType.isProteus() -> "remote armor repairers"
				shipType.isTengu() -> "remote shield boosters"
				shipType.isLoki() -> "remote shield boosters and armor repairers"
				else -> "remote repairers"
			})

	context(_: EveData)
	/**
	 * Uses the same hull mapping as offensiveRemoteRepairActivationReduction under an overheating
	 * prefix, and reads offensive index 2.
	 */
	fun offensiveRemoteRepairOverheatingBonus(shipType: ShipType) = offensiveBonusPctProperty(
			2,
			"benefit of overheating " + when {
				shipType.isLegion() || shipType.isProteus() -> "remote armor repairers"
				shipType.isTengu() -> "remote shield boosters"
				shipType.isLoki() -> "remote shield boosters and armor repairers"
				else -> "remote repairers"
			})
}
