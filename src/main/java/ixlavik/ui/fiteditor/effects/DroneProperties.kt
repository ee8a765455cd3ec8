/*
 * Defines the fit editor's catalogue of drone-group effect sources. Each one pairs a value
 * extractor with a label and an effect kind whose lambda renders that value. The extractor is
 * either a DroneGroup property or a function of the Fit and the group. The projected and EHP
 * variants read fit state: the fit's energy neutralization resistance, or its shield, armor and
 * structure defenses. The catalogue is one shared object, so every caller gets the same source
 * instances, except ecmChance, which builds a new source on each call.
 */
package ixlavik.ui.fiteditor.effects

import eve.data.Attributes
import eve.data.DamageType
import eve.data.MiningInfo
import eve.data.SensorType
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDamage
import eve.data.asDps
import eve.data.asHitpointsPerSecond
import eve.data.asMinedAndWastedAmounts
import eve.data.asPercentage
import eve.data.asSensorStrength
import eve.data.asVolumePerHour
import eve.data.millisAsTimeSec
import eve.data.utils.ValueByEnum
import ixlavik.fitting.Fit
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.jamChance

object DroneProperties {

    /**
     * Each bonus in this block is paired with the target Attributes property it scales, wrapped in
     * MultiplicativePercent.
     */
    val SIGNATURE_RADIUS_BONUS: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        DroneGroup::signatureRadiusBonus,
        "target signature radius",
        MultiplicativePercent(Attributes::signatureRadius),
    )
    val SPEED_FACTOR_BONUS: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        DroneGroup::speedFactorBonus,
        "target speed",
        MultiplicativePercent(Attributes::maxVelocity),
    )
    val TARGETING_RANGE_BONUS: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        DroneGroup::targetingRangeBonus,
        "target targeting range",
        MultiplicativePercent(Attributes::targetingRange),
    )
    val SCAN_RESOLUTION_BONUS: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        DroneGroup::scanResolutionBonus,
        "target scan resolution",
        MultiplicativePercent(Attributes::scanResolution),
    )
    val OPTIMAL_RANGE_BONUS: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        DroneGroup::optimalRangeBonus,
        "target optimal range",
        MultiplicativePercent(Attributes::maxRange),
    )
    val FALLOFF_BONUS: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        DroneGroup::falloffBonus,
        "target falloff",
        MultiplicativePercent(Attributes::falloff),
    )
    val TRACKING_SPEED_BONUS: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        DroneGroup::trackingSpeedBonus,
        "target tracking speed",
        MultiplicativePercent(Attributes::trackingSpeed),
    )

    /**
     * Shows the raw per-activation amount without units and does not take the target's resistance
     * into account; PROJECTED_ENERGY_NEUTRALIZED is the resisted variant.
     */
    val ENERGY_NEUTRALIZED: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        DroneGroup::energyNeutralized,
        "energy neutralized per activation",
        Additive { value, _ -> value.asCapacitorEnergy(withUnits = false) },
    )
    /**
     * Scales the raw amount by the fit's energy neutralization resistance. For example, 100
     * neutralized with a resistance of 0.75 yields 75. A group without the property yields null
     * through the safe calls.
     */
    val PROJECTED_ENERGY_NEUTRALIZED: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        fun(fit: Fit, droneGroup: DroneGroup): Double? {
            return droneGroup.energyNeutralized?.doubleValue
                ?.times(fit.electronicWarfare.energyNeutralizationResistance.doubleValue)
        },
        "energy neutralized per activation",
        Additive { value, _ -> value.asCapacitorEnergy(withUnits = false) },
    )

    val ENERGY_NEUTRALIZED_PER_SECOND: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        DroneGroup::energyNeutralizedPerSecond,
        "energy neutralized",
        Additive { value, _ -> asCapacitorEnergyPerSecond(value, withUnits = false) },
    )
    val PROJECTED_ENERGY_NEUTRALIZED_PER_SECOND: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        fun(fit: Fit, droneGroup: DroneGroup): Double? {
            // Unlike the per-activation amount above, this property is used directly as a Double
            // with no doubleValue unwrapping before the resistance multiplication.
            return droneGroup.energyNeutralizedPerSecond
                ?.times(fit.electronicWarfare.energyNeutralizationResistance.doubleValue)
        },
        "energy neutralized",
        Additive { value, _ -> asCapacitorEnergyPerSecond(value, withUnits = false) },
    )

    /**
     * The activation duration is held in milliseconds and rendered as seconds via millisAsTimeSec.
     */
    val REGULAR_EFFECT_DURATION: DronePropertyEffectSource<Double> = DronePropertyEffectSource.fromProperty(
        DroneGroup::activationDuration,
        "duration",
        NonCumulative { value, _ -> value.millisAsTimeSec() },
    )

    /**
     * The isCell flag passed to the renderer decides whether units are appended, so the same value
     * can be shown with units in a cell and without them elsewhere.
     */
    val SHIELD_HP_BOOST_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        DroneGroup::shieldHpBoostedPerSecond,
        "shield boosted",
        Additive { value, isCell -> value.asHitpointsPerSecond(effectiveHitpoints = false, withUnits = isCell) },
    )
    /**
     * Converts the group's raw shield HP rate to effective HP using the fit's shield defenses. If
     * the group boosts no shield, the let block is skipped and the result is null.
     */
    val SHIELD_EHP_BOOST_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        fun(fit, droneGroup) = droneGroup.shieldHpBoostedPerSecond?.let { fit.defenses.shield.toEhp(it) },
        "shield boosted",
        Additive { value, isCell -> value.asHitpointsPerSecond(effectiveHitpoints = true, withUnits = isCell) },
    )

    /**
     * Raw HP rate; ARMOR_EHP_REPAIR_RATE converts the same property through the fit's armor
     * defenses.
     */
    val ARMOR_HP_REPAIR_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        DroneGroup::armorHpRepairedPerSecond,
        "armor repaired",
        Additive { value, isCell -> value.asHitpointsPerSecond(effectiveHitpoints = false, withUnits = isCell) },
    )
    val ARMOR_EHP_REPAIR_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        fun(fit, droneGroup) = droneGroup.armorHpRepairedPerSecond?.let { fit.defenses.armor.toEhp(it) },
        "armor repaired",
        Additive { value, isCell -> value.asHitpointsPerSecond(effectiveHitpoints = true, withUnits = isCell) },
    )

    /**
     * Structure rates follow the same HP and EHP pairing as shield and armor, using
     * fit.defenses.structure for the conversion.
     */
    val STRUCTURE_HP_REPAIR_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        DroneGroup::structureHpRepairedPerSecond,
        "structure repaired",
        Additive { value, isCell -> value.asHitpointsPerSecond(effectiveHitpoints = false, withUnits = isCell) },
    )
    val STRUCTURE_EHP_REPAIR_RATE: DronePropertyEffectSource<Double> = DronePropertyEffectSource(
        fun(fit, droneGroup) = droneGroup.structureHpRepairedPerSecond?.let { fit.defenses.structure.toEhp(it) },
        "structure repaired",
        Additive { value, isCell -> value.asHitpointsPerSecond(effectiveHitpoints = true, withUnits = isCell) },
    )

    /**
     * When isMain is true, the full mined-and-wasted text is shown; otherwise only the mined
     * volume per hour is shown, with decimals allowed and no units.
     */
    val MINING_INFO: DronePropertyEffectSource<MiningInfo> = DronePropertyEffectSource(
        DroneGroup::miningInfo,
        "mining yield",
        MiningInfoEffect { miningInfo, isMain ->
            if (isMain) miningInfo.asMinedAndWastedAmounts() else miningInfo.minedPerHour.asVolumePerHour(mayBeDecimal = true, false)
        },
    )
    /**
     * Reads the same miningInfo as MINING_INFO but renders only the residue. A null residuePerHour
     * gives null text.
     */
    val MINING_RESIDUE: DronePropertyEffectSource<MiningInfo> = DronePropertyEffectSource(
        DroneGroup::miningInfo,
        "mining residue",
        MiningInfoEffect { miningInfo, _ -> miningInfo.residuePerHour?.asVolumePerHour(mayBeDecimal = true, false) },
    )

    /**
     * DPS and VOLLEY are NonCumulative and take the group's summed totals, passing isCell on to
     * the formatter.
     */
    val DPS = DronePropertyEffectSource(
        DroneGroup::totalDps,
        "damage per second",
        NonCumulative { value, isCell -> value.asDps(isCell) },
    )
    val VOLLEY = DronePropertyEffectSource(
        DroneGroup::totalVolleyDamage,
        "volley damage",
        NonCumulative { value, isCell -> value.asDamage(isCell) },
    )
    /**
     * Builds one source per DamageType, in enum entry order, and wraps them in ValueByEnum. Each
     * source reads that type's share of the normalized volley pattern; a share of 0.25, for
     * example, renders as 25%. A zero share renders as null, and a group without a volley pattern
     * yields a null value.
     */
    val DAMAGE_TYPE_PROPORTIONS = ValueByEnum(
        DamageType.entries.map { damageType ->
            DronePropertyEffectSource(
                fun(_, drone) = drone.volleyPattern?.normalized()?.get(damageType),
                "${damageType.displayName.lowercase()} damage",
                NonCumulative { value, _ -> if (value == 0.0) null else (100 * value).asPercentage(0) },
            )
        }.toTypedArray()
    )

    /**
     * Reads the strength only for the first SensorType entry, which is why the label says "each".
     */
    val ECM_STRENGTH: DronePropertyEffectSource<Double> =
        DronePropertyEffectSource.fromProperty(
            { it.ecmStrength[SensorType.entries.first()] },
            "jam strength, each",
            NonCumulative { value, _ -> value.asSensorStrength() },
        )

    /**
     * Computes the chance through jamChance using the fit, with this drone group passed as the
     * only extra source.
     */
    val JAM_CHANCE =
        DronePropertyEffectSource(
            fun(fit: Fit, droneGroup: DroneGroup): Double? = jamChance(fit, otherSources = listOf(droneGroup)),
            "chance of a successful jam",
            JamChance,
        )

    /** Returns the chance of the drone group jamming a target with the given sensor strength. */
    fun ecmChance(targetSensorStrength: Double): DronePropertyEffectSource<Double> {
        // Ignores the fit and evaluates against the given strength, using the first SensorType.
        // The strength is embedded in the label, so each call yields a distinct source instance.
        return DronePropertyEffectSource(
            fun(_: Fit, drone: DroneGroup): Double? = jamChance(
                SensorType.entries.first(),
                targetSensorStrength,
                otherSources = listOf(drone)
            ),
            "chance vs. sensor strength $targetSensorStrength",
            JamChance,
        )
    }

}
