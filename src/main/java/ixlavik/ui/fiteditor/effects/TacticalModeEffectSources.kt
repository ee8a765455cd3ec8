/*
 * Builds, once per field, a TacticalModePropertyEffectSource that pairs a reader of one
 * TacticalMode attribute property with a description and a formatter for its magnitude. Every
 * field goes through one of the builders at the bottom, and all of them end in fromProperty with
 * either POST_DIVIDE or ADD_PERCENT as the operation. The formatter inverts the raw value with
 * invert when the field's invertValue flag is set, then hands it to effectMagnitudeAsText. The
 * object holds no mutable state; all sources are created when the object is first initialized.
 */
package ixlavik.ui.fiteditor.effects

import eve.data.AttributeModifier
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.TacticalMode

/**
 * Several fields read the same TacticalMode property and differ only in description and
 * invertValue, so one underlying attribute can appear as several UI effects.
 */
object TacticalModeEffectSources {
    /**
     * All four resistance fields read the EM entry of resonanceBonusDiv and are inverted; only
     * their descriptions tell shield, armor and hull apart.
     */
    val SHIELD_RESISTANCE_BONUS_PROPERTY  = resistanceBonusProperty(description = "bonus to all shield resistances")
    val ARMOR_RESISTANCE_BONUS_PROPERTY  = resistanceBonusProperty(description = "bonus to all armor resistances")
    val SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY  = resistanceBonusProperty(description = "bonus to all shield and armor resistances")
    val ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY  = resistanceBonusProperty(description = "bonus to all armor and hull resistances")
    /**
     * invertValue is true here and on every other field phrased as a reduction or decrease. It is
     * false on fields phrased as a plain bonus, except resistance, ewar resistance, agility,
     * missile rate of fire and ship inertia, which are inverted bonuses.
     */
    val SIGNATURE_RADIUS_BONUS_PROPERTY = fromPostDivideProperty(TacticalMode::signatureRadiusBonusDiv, description = "reduction in signature radius", invertValue = true)
    val ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY = damageBonusProperty(description = "bonus to rocket and light missile damage")
    val SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY = damageBonusProperty(description = "bonus to small projectile turret damage")
    val SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY = damageBonusProperty(description = "bonus to small energy turret damage")
    val SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY = damageBonusProperty(description = "bonus to small hybrid turret damage")
    /**
     * Missile velocity reads maxRangeBonusDiv through optimalRangeBonusProperty, the same property
     * as the two turret optimal range fields below.
     */
    val ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY = optimalRangeBonusProperty(description = "bonus to rocket and light missile velocity")
    val SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY = optimalRangeBonusProperty(description = "bonus to small energy turret optimal range")
    val SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY = optimalRangeBonusProperty(description = "bonus to small hybrid turret optimal range")
    val SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY = fromPostDivideProperty(TacticalMode::trackingBonusDiv, description = "bonus to small projectile turret tracking", invertValue = false)
    // Shows the largest of the per-sensor-type bonuses
    val SENSOR_STRENGTH_BONUS_PROPERTY  = fromPostDivideProperty({ tm -> tm.sensorStrengthBonusDiv.values.maxBy { it?.value ?: 0.0 } }, description = "bonus to sensor strength", invertValue = false)
    val TARGETING_RANGE_BONUS_PROPERTY  = fromPostDivideProperty(TacticalMode::targetingRangeBonusDiv, description = "bonus to targeting range", invertValue = false)
    val EWAR_RESISTANCE_BONUS_PROPERTY  = fromPostDivideProperty(TacticalMode::ewarResistanceBonusDiv, description = "bonus to ewar resistance", invertValue = true)
    val MAX_VELOCITY_BONUS_PROPERTY  = velocityProperty(description = "bonus to ship maximum velocity")
    val AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY  = velocityProperty(description = "bonus to AB and MWD speed boost")
    val MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY  = velocityProperty(description = "bonus to MWD speed boost")
    val INERTIA_MODIFIER_BONUS_PROPERTY  = fromPostDivideProperty(TacticalMode::agilityBonusDiv, description = "bonus to agility", invertValue = true)
    val MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY = fromPostDivideProperty(TacticalMode::microwarpdriveSignaturePenaltyBonusDiv, description = "reduction in MWD signature radius penalty", invertValue = true)
    val ARMOR_REPAIRER_DURATION_BONUS_PROPERTY = fromPostDivideProperty(TacticalMode::armorRepairerDurationBonusDiv, description = "reduction in armor repairer duration", invertValue = true)
    val MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY = fromPostDivideProperty(TacticalMode::microwarpdriveCapacitorBonusDiv, description = "reduction in MWD capacitor need", invertValue = true)
    /**
     * Both remote repair amount fields read remoteRepairAmountDiv, and both capacitor need fields
     * below read remoteRepairCapacitorCostDiv; only the description separates each pair.
     */
    val REMOTE_SHIELD_BOOSTER_AMOUNT_BONUS_PROPERTY = fromPostDivideProperty(TacticalMode::remoteRepairAmountDiv, description = "bonus to remote shield booster repair amount", invertValue = false)
    val REMOTE_ARMOR_REPAIRER_AMOUNT_BONUS_PROPERTY = fromPostDivideProperty(TacticalMode::remoteRepairAmountDiv, description = "bonus to remote armor repairer repair amount", invertValue = false)
    val REMOTE_SHIELD_BOOSTER_CAPACITOR_NEED_BONUS_PROPERTY = fromPostDivideProperty(TacticalMode::remoteRepairCapacitorCostDiv, description = "reduction in remote shield booster capacitor need", invertValue = true)
    val REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED_BONUS_PROPERTY = fromPostDivideProperty(TacticalMode::remoteRepairCapacitorCostDiv, description = "reduction in remote armor repairer capacitor need", invertValue = true)
    val SHIELD_RECHARGE_TIME_BONUS_PROPERTY = fromPostDivideProperty(TacticalMode::shieldRechargeBonusDiv, description = "reduction in shield recharge time", invertValue = true)
    /**
     * The Skua and Anhinga fields are formatted under ADD_PERCENT rather than POST_DIVIDE and each
     * read their own dedicated property.
     */
    val SKUA_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY = fromAddPercentProperty(TacticalMode::skuaLightMissileVelocityBonus, description = "bonus to light missile velocity", invertValue = false)
    val SKUA_ROCKET_VELOCITY_BONUS_PROPERTY = fromAddPercentProperty(TacticalMode::skuaRocketVelocityBonus, description = "bonus to rocket velocity", invertValue = false)
    /**
     * Velocity and flight time each have a bonus field and a penalty field that read separate
     * properties, and only the penalty ones are inverted.
     */
    val ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY = fromAddPercentProperty(TacticalMode::anhingaMissileRoFBonus, description = "bonus to missile launcher rate of fire", invertValue = true)
    val ANHINGA_MISSILE_VELOCITY_BONUS_PROPERTY = fromAddPercentProperty(TacticalMode::anhingaMissileVelocityBonus, description = "bonus in missile velocity", invertValue = false)
    val ANHINGA_MISSILE_VELOCITY_PENALTY_PROPERTY = fromAddPercentProperty(TacticalMode::anhingaMissileVelocityReduction, description = "reduction in missile velocity", invertValue = true)
    val ANHINGA_MISSILE_FLIGHT_TIME_BONUS_PROPERTY = fromAddPercentProperty(TacticalMode::anhingaMissileFlightTimeBonus, description = "bonus to missile flight time", invertValue = false)
    val ANHINGA_MISSILE_FLIGHT_TIME_PENALTY_PROPERTY = fromAddPercentProperty(TacticalMode::anhingaMissileFlightTimeReduction, description = "decrease in missile flight time", invertValue = true)
    val ANHINGA_MJD_REACTIVATION_DELAY_BONUS_PROPERTY = fromAddPercentProperty(TacticalMode::anhingaMjdReactivationDelayBonus, description = "reduction in MJD reactivation delay", invertValue = true)
    val ANHINGA_SHIP_INERTIA_BONUS_PROPERTY = fromAddPercentProperty(TacticalMode::anhingaShipInertiaBonus, description = "bonus to ship inertia", invertValue = true)

    /**
     * Wraps a property reader into an effect source whose formatter lambda receives the raw value
     * and a condensed flag. invertValue and operation are captured when the source is built, so
     * whether to invert is fixed per source, not decided per call.
     */
    private fun fromProperty(property: (TacticalMode) -> AttributeProperty<Double>,
                             operation: AttributeModifier.Operation,
                             description: String, invertValue: Boolean = false
    ) = TacticalModePropertyEffectSource(
        property,
        description,
        { value, isCondensedDesc ->
            val displayValue =
                if (invertValue) invert(value, operation)
                else value
            // The fourth argument is an absolute-value formatter that throws IllegalStateException
            // naming the operation if it is ever called; the only callers pass POST_DIVIDE or
            // ADD_PERCENT.
            effectMagnitudeAsText(
                displayValue,
                operation,
                isCondensedDesc,
                { _, _, _ -> error("$operation doesn't use absoluteValue") },
                isCondensedDesc
            )
        }
    )

    /**
     * These two wrappers are the only callers of fromProperty, so every source in this object uses
     * one of these two operations.
     */
    private fun fromPostDivideProperty(property: (TacticalMode) -> AttributeProperty<Double>, description: String, invertValue: Boolean = false) = fromProperty(property, AttributeModifier.Operation.POST_DIVIDE, description, invertValue)
    private fun fromAddPercentProperty(property: (TacticalMode) -> AttributeProperty<Double>, description: String, invertValue: Boolean = false) = fromProperty(property, AttributeModifier.Operation.ADD_PERCENT, description, invertValue)
    // The EM resonance bonus stands in for all damage types
    private fun resistanceBonusProperty(description: String) = fromPostDivideProperty({ ts -> ts.resonanceBonusDiv.get(DamageType.EM) }, description, invertValue = true)
    /**
     * The damage, range and velocity builders fix invertValue to false, so every field built
     * through them shows the value uninverted.
     */
    private fun damageBonusProperty(description: String) = fromPostDivideProperty(TacticalMode::damageBonusDiv, description, invertValue = false)
    /**
     * Unlike its neighbours, this builder is public, so code outside this object can create
     * sources with the same maxRangeBonusDiv reader.
     */
    fun optimalRangeBonusProperty(description: String) = fromPostDivideProperty(TacticalMode::maxRangeBonusDiv, description, invertValue = false)
    /**
     * All three velocity fields above read velocityBonusDiv, including the MWD-only and the
     * AB-and-MWD speed boost ones.
     */
    private fun velocityProperty(description: String) = fromPostDivideProperty(TacticalMode::velocityBonusDiv, description, invertValue = false)

}
