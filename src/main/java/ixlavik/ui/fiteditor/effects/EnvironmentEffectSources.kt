/*
 * Keeps unbound references to Environment properties in one object, so code in this module reads a
 * chosen environment value by calling the reference with an Environment instance, getting that
 * instance's current value.
 */
package ixlavik.ui.fiteditor.effects

import ixlavik.fitting.items.Environment

object EnvironmentEffectSources {

    /**
     * Calling this as MAX_VELOCITY_BONUS_PROPERTY(environment) returns
     * environment.maxVelocityBonus; every other constant here works the same way.
     */
    internal val MAX_VELOCITY_BONUS_PROPERTY = Environment::maxVelocityBonus

    internal val MAX_VELOCITY_MULTIPLIER_PROPERTY = Environment::maxVelocityMultiplier

    internal val MINING_LASER_DURATION_MULTIPLIER_PROPERTY = Environment::miningDurationMultiplier

    /**
     * This and the next constant reference the same Environment property, so both yield the same
     * value for any environment.
     */
    internal val MISSILE_AND_FIGHTER_EXPLOSION_RADIUS_MULTIPLIER = Environment::explosionRadiusMultiplier

    internal val MISSILE_AND_VORTON_PROJECTOR_EXPLOSION_RADIUS_MULTIPLIER = Environment::explosionRadiusMultiplier

    internal val MISSILE_VELOCITY_MULTIPLIER_PROPERTY = Environment::missileVelocityMultiplier

    internal val NEUT_AMOUNT_MULTIPLIER_PROPERTY = Environment::energyWarfareStrengthMultiplier

    internal val OVERLOAD_BONUS_MULTIPLIER_PROPERTY = Environment::overloadBonusMultiplier

    internal val REMOTE_ARMOR_REPAIR_AMOUNT_MULTIPLIER_PROPERTY = Environment::armorRemoteRepairAmountMultiplier

    internal val REMOTE_SHIELD_BOOST_AMOUNT_MULTIPLIER_PROPERTY = Environment::shieldRemoteBoostAmountMultiplier

    /**
     * This reads scanProbeStrengthBonus, the bonus property, not a multiplier property.
     */
    internal val SCAN_PROBE_STRENGTH_MULTIPLIER_PROPERTY = Environment::scanProbeStrengthBonus

    internal val SCAN_RESOLUTION_BONUS_PROPERTY = Environment::scanResolutionBonus

    internal val SHIELD_HP_BONUS_PROPERTY = Environment::shieldHitpointsBonus

    internal val SHIELD_HP_MULTIPLIER_PROPERTY = Environment::shieldHitpointsMultiplier

    internal val SIGNATURE_RADIUS_MULTIPLIER_PROPERTY = Environment::signatureRadiusMultiplier

    internal val SMALL_WEAPONS_DAMAGE_MULTIPLIER_PROPERTY = Environment::smallWeaponsDamageMultiplier

    /**
     * Smartbomb damage is read from bombEffectivenessMultiplier.
     */
    internal val SMARTBOMB_DAMAGE_MULTIPLIER_PROPERTY = Environment::bombEffectivenessMultiplier

    internal val SMARTBOMB_RANGE_MULTIPLIER_PROPERTY = Environment::smartbombRangeMultiplier

    internal val STASIS_WEB_STRENGTH_MULTIPLIER_PROPERTY = Environment::stasisWebStrengthMultiplier

    internal val TARGET_PAINTER_EFFECTIVENESS_MULTIPLIER = Environment::targetPainterEffectivenessMultiplier

    internal val TRACKING_SPEED_MULTIPLIER_PROPERTY = Environment::trackingSpeedMultiplier

}
