/*
 * Builds the catalogue of effect sources that the fit editor uses to describe how applied effects
 * change a fit. Each entry pairs a way to find the affected attribute property in a Fit with a
 * description, an inversion flag and a value formatter. Optional entries also carry a text shown
 * when nothing relevant is fitted. Mandatory entries read a property every fit has, such as ship,
 * capacitor, defense or targeting values. Optional entries search modules, loaded charges or drone
 * groups through the anyAffected… helpers, which return the first selected property that the
 * applied effects touch. Factories such as filteredOptimalRange narrow the module search with an
 * EveData type predicate, while absoluteEhpEffect and multipleResistances compute their text
 * directly from the applied-effects map.
 */
package ixlavik.ui.fiteditor.effects

import eve.data.AttributeModifier
import eve.data.DamageType
import eve.data.EveData
import eve.data.SensorType
import eve.data.addSign
import eve.data.asCapacitorEnergy
import eve.data.asCpu
import eve.data.asDamage
import eve.data.asDistance
import eve.data.asDistanceAu
import eve.data.asDroneBandwidth
import eve.data.asHitPoints
import eve.data.asIntNumber
import eve.data.asMultiplicationFactor
import eve.data.asPercentage
import eve.data.asPercentageWithPrecisionAtMost
import eve.data.asPower
import eve.data.asScanResolution
import eve.data.asSensorStrength
import eve.data.asShipMass
import eve.data.asSignatureRadius
import eve.data.asSpeed
import eve.data.asTrackingSpeed
import eve.data.asUnits
import eve.data.asVolume
import eve.data.asWarpSpeed
import eve.data.fractionAsPercentage
import eve.data.millisAsTimeSec
import eve.data.toDecimalWithPrecision
import eve.data.toDecimalWithPrecisionAtMost
import eve.data.typeid.isArmorRepairerInclAncillary
import eve.data.typeid.isBurstJammer
import eve.data.typeid.isCommandBurst
import eve.data.typeid.isEcm
import eve.data.typeid.isEnergyNosferatu
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isEntropicDisintegrator
import eve.data.typeid.isFrequencyMiningLaser
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isMicrowarpdrive
import eve.data.typeid.isMiningLaser
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isPropulsionModule
import eve.data.typeid.isProjectileWeapon
import eve.data.typeid.isRemoteArmorRepairerInclAncillaryAndMutadaptive
import eve.data.typeid.isRemoteSensorDampener
import eve.data.typeid.isSalvager
import eve.data.typeid.isShieldBoosterInclAncillary
import eve.data.typeid.isStasisWebifier
import eve.data.typeid.isStructureRepairer
import eve.data.typeid.isTargetPainter
import eve.data.typeid.isTurret
import eve.data.typeid.isTurretOrVortonProjector
import eve.data.typeid.isVortonProjector
import eve.data.typeid.isWarpScrambler
import eve.data.typeid.isWarpScramblerOrDisruptor
import eve.data.typeid.isWeaponDisruptor
import eve.data.types.ModuleOrDroneType
import eve.data.types.ModuleType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import java.util.Locale
import ixlavik.IxlavikContext
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module

/**
 * Holds only values and factory functions. All vals are created together the first time the object
 * is accessed. The selectors read IxlavikContext.eveData only when they run, so that context must
 * be set before any source is evaluated, not before the object is loaded.
 */
internal object CommonEffectSources {

    /**
     * Returns the first property, selected from a module passing [filter], that is among [affectedProperties].
     */
    fun Fit.anyAffectedModuleProperty(
        affectedProperties: Set<AttributeProperty<*>>,
        filter: EveData.(ModuleType) -> Boolean,
        selector: (Module) -> AttributeProperty<*>?
    ): AttributeProperty<*>? =
        modules.all.firstNotNullOfOrNull {
            // The filter is an extension on EveData, so it runs with IxlavikContext.eveData as its
            // receiver. That lets predicates such as isTurret be called without qualification. The
            // context is read again for every module visited.
            val property = with(IxlavikContext.eveData) {
                // A module rejected by the filter contributes null and its selector is never
                // called.
                if (filter(it.type)) selector(it) else null
            }
            // Keeps the selected property only if the applied effects touch it; otherwise
            // firstNotNullOfOrNull moves on to the next module. Example: modules A and B have
            // optimal ranges pA and pB, and the affected set is {pB}. A yields null and pB is
            // returned. Modules are visited in modules.all order, so when several match, the
            // earliest one wins and later ones are never examined.
            property.takeIf { property in affectedProperties }
        }

    /**
     * Overload without a type filter: it passes an always-true predicate, so every module is
     * eligible and only the selector and the affected set decide the result.
     */
    fun Fit.anyAffectedModuleProperty(
        affectedProperties: Set<AttributeProperty<*>>,
        selector: (Module) -> AttributeProperty<*>?
    ): AttributeProperty<*>? = anyAffectedModuleProperty(affectedProperties, { true }, selector)

    /**
     * Runs the same first-match search over drone groups in drones.all order. There is no type
     * filter and no EveData receiver, so the selector itself must return null for groups that lack
     * the property, or the group is skipped because its property is not affected.
     */
    fun Fit.anyAffectedDroneProperty(
        affectedProperties: Set<AttributeProperty<*>>,
        selector: (DroneGroup) -> AttributeProperty<*>?
    ): AttributeProperty<*>? =
        drones.all.firstNotNullOfOrNull { droneGroup ->
            selector(droneGroup)?.takeIf { it in affectedProperties }
        }

    /**
     * Searches the charges loaded into the fitted modules rather than the modules themselves. It
     * returns the first charge property that the applied effects touch.
     */
    fun Fit.anyAffectedChargeProperty(
        affectedProperties: Set<AttributeProperty<*>>,
        selector: (Charge) -> AttributeProperty<*>?
    ): AttributeProperty<*>? {
        // Walks modules in modules.all order and returns early at the first match, so later
        // modules are never inspected once a hit is found.
        for (module in modules.all) {
            // Modules without a loaded charge are skipped. A fit whose launchers are all empty
            // therefore yields null, and the source falls back to its missing text.
            val charge = module.loadedCharge ?: continue
            // A charge for which the selector gives null does not end the search; the next
            // module's charge is tried.
            val property = selector(charge) ?: continue
            // A charge whose selected property is not affected does not stop the loop either. When
            // two modules hold copies of the same charge type, the first module's charge property
            // is returned.
            if (property in affectedProperties)
                return property
        }
        // Reached when no loaded charge has an affected property, which includes a fit with no
        // modules or no charges at all.
        return null
    }

    // *************************
    // ********* Ship **********
    // *************************

    val MAX_VELOCITY =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.propulsion.baseMaxVelocity },
            isInvertedProperty = false,
            description = "max. velocity",
            valueFormatter = { v, showPlus -> v.asSpeed(withSign = showPlus) }
        )

    /**
     * Marked as inverted because the property read is the inertia modifier, while the description
     * calls the effect agility.
     */
    val INERTIA_MODIFIER =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.propulsion.inertiaModifier },
            isInvertedProperty = true,
            description = "agility",
            valueFormatter = { v, showPlus -> v.asMultiplicationFactor(withSign = showPlus) }
        )

    /**
     * Reads the totalProperty behind the cargohold capacity. CPU_OUTPUT, POWER_OUTPUT and
     * DRONE_BANDWIDTH below also read a resource's totalProperty.
     */
    val CARGO_CAPACITY =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.cargohold.capacity.totalProperty },
            isInvertedProperty = false,
            description = "cargo capacity",
            valueFormatter = { v, showPlus -> v.asVolume(withSign = showPlus) }
        )

    /**
     * The selector returns the first drone group's damageMultiplier that the effects touch. When
     * no group has one, null is returned and the entry shows "No damage drones fitted".
     * SENTRY_DAMAGE further down uses the same selector with a different description and missing
     * text.
     */
    val DRONE_DAMAGE_MULTIPLIER =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::damageMultiplier) },
            isInvertedProperty = false,
            description = "drone damage",
            valueFormatter = { v, showPlus -> v.asDamage(withSign = showPlus) },
            missingItemsText = "No damage drones fitted"
        )

    /**
     * Ignores the affected set. Control range is a fit-level property, returned whenever at least
     * one drone group exists and null when drones.all is empty. The null case is the one the
     * missing text covers.
     */
    val DRONE_CONTROL_RANGE =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, _ ->
                if (fit.drones.all.isNotEmpty()) fit.drones.controlRange else null
            },
            isInvertedProperty = false,
            description = "drone control range",
            valueFormatter = { v, showPlus -> v.asDistance(withSign = showPlus) },
            missingItemsText = "No drones fitted"
        )

    /**
     * Passes DroneGroup::maxVelocity as the selector. A group whose value is null or whose
     * property the effects do not touch is skipped.
     */
    val DRONE_SPEED =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::maxVelocity) },
            isInvertedProperty = false,
            description = "drone speed",
            valueFormatter = { v, showPlus -> v.asSpeed(withSign = showPlus) },
            missingItemsText = "No mobile drones fitted"
        )

    /**
     * Each drone group is asked for the optimal range of its Regular effect type. The falloff and
     * tracking speed entries below query the same effect type.
     */
    val DRONE_OPTIMAL_RANGE =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedDroneProperty(affectedProperties) { it.getOptimalRange(ModuleOrDroneType.EffectType.Regular) } },
            isInvertedProperty = false,
            description = "drone optimal range",
            valueFormatter = { v, showPlus -> v.asDistance(withSign = showPlus) },
            missingItemsText = "No ranged drones fitted"
        )

    val DRONE_FALLOFF_RANGE =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedDroneProperty(affectedProperties) { it.getFalloffRange(ModuleOrDroneType.EffectType.Regular) } },
            isInvertedProperty = false,
            description = "drone falloff range",
            valueFormatter = { v, showPlus -> v.asDistance(withSign = showPlus) },
            missingItemsText = "No drones with falloff fitted"
        )

    /**
     * Unlike most formatters here, asTrackingSpeed receives showPlus as a positional argument
     * rather than through withSign.
     */
    val DRONE_TRACKING_SPEED =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedDroneProperty(affectedProperties) { it.getTrackingSpeed(ModuleOrDroneType.EffectType.Regular) } },
            isInvertedProperty = false,
            description = "drone tracking speed",
            valueFormatter = { v, showPlus -> v.asTrackingSpeed(showPlus) },
            missingItemsText = "No drones with tracking speed fitted"
        )

    /**
     * For each module, the selector walks SensorType.entries in order and keeps the first sensor
     * type with an ECM strength property. Only that one property is then checked against the
     * affected set. Example: a module has strengths for two sensor types, but only the second is
     * affected. The module yields null and the search continues with the next module.
     */
    val ECM_EFFECTIVENESS =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties ->
                fit.anyAffectedModuleProperty(affectedProperties) { module ->
                    SensorType.entries.firstNotNullOfOrNull { module.ecmStrength.get(it) }
                }
            },
            isInvertedProperty = false,
            description = "ECM strength",
            valueFormatter = { v, showPlus -> v.asSensorStrength(withSign = showPlus) },
            missingItemsText = "No ECM modules fitted"
        )

    /**
     * ECM entries call isEcm on the module type, while most other filters call EveData predicates
     * with the type as argument. Both forms run inside the EveData receiver that
     * anyAffectedModuleProperty supplies.
     */
    val ECM_OPTIMAL_RANGE = filteredOptimalRange("ECM optimal range", "No ranged ECM modules fitted") { it.isEcm() }
    val ECM_FALLOFF = filteredFalloff("ECM falloff", "No ranged ECM modules fitted") { it.isEcm() }
    /**
     * Burst jammer range is the optimal range property of modules that pass isBurstJammer. There
     * is no separate falloff entry for burst jammers.
     */
    val BURST_JAMMER_RANGE = filteredOptimalRange("burst jammer range", "No burst jammers fitted") { isBurstJammer(it) }

    /**
     * Sensor dampener, weapon disruptor and target painter entries come in optimal range and
     * falloff pairs that share one type predicate and one missing text.
     */
    val REMOTE_SENSOR_DAMPENER_OPTIMAL_RANGE = filteredOptimalRange("remote sensor dampener optimal range", "No remote sensor dampeners fitted") { isRemoteSensorDampener(it) }
    val REMOTE_SENSOR_DAMPENER_FALLOFF = filteredFalloff("remote sensor dampener falloff", "No remote sensor dampeners fitted") { isRemoteSensorDampener(it) }

    val WEAPON_DISRUPTOR_OPTIMAL_RANGE = filteredOptimalRange("weapon disruptor optimal range", "No weapon disruptors fitted") { isWeaponDisruptor(it) }
    val WEAPON_DISRUPTOR_FALLOFF = filteredFalloff("weapon disruptor falloff", "No weapon disruptors fitted") { isWeaponDisruptor(it) }

    val TARGET_PAINTER_OPTIMAL_RANGE = filteredOptimalRange("target painter optimal range", "No target painters fitted") { isTargetPainter(it) }
    val TARGET_PAINTER_FALLOFF = filteredFalloff("target painter falloff", "No target painters fitted") { isTargetPainter(it) }

    /**
     * Mandatory sources take only the Fit and return a property the ship always has, so they need
     * no missing text.
     */
    val SIGNATURE_RADIUS =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.ship.signatureRadius },
            isInvertedProperty = false,
            description = "signature radius",
            valueFormatter = { v, showPlus -> v.asSignatureRadius(withSign = showPlus) }
        )

    /**
     * Uses the three-argument formatter. In condensed descriptions " targets" is appended to the
     * asIntNumber text, so a change of 2 reads as the integer text followed by " targets". In full
     * descriptions the number stands alone.
     */
    val MAX_LOCKED_TARGETS =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.ship.maxLockedTargets },
            isInvertedProperty = false,
            description = "max. locked targets",
            valueFormatter = { v, showPlus, forCondensedDesc ->
                if(forCondensedDesc)
                    v.asIntNumber(withSign = showPlus) + " targets"
                else
                    v.asIntNumber(withSign = showPlus)
            }
        )

    /**
     * CPU and power output read totalProperty of their fitting resource, the same way as cargo
     * capacity and drone bandwidth.
     */
    val CPU_OUTPUT =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.fitting.cpu.totalProperty },
            isInvertedProperty = false,
            description = "cpu output",
            valueFormatter = { v, showPlus -> v.asCpu(withSign = showPlus) }
        )

    val POWER_OUTPUT =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.fitting.power.totalProperty },
            isInvertedProperty = false,
            description = "power output",
            valueFormatter = { v, showPlus -> v.asPower(withSign = showPlus) }
        )


    /**
     * Capacitor capacity and recharge time are both read from fit.capacitor but formatted
     * differently, as energy and as time.
     */
    val CAPACITOR_CAPACITY =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.capacitor.capacity },
            isInvertedProperty = false,
            description = "capacitor capacity",
            valueFormatter = { v, showPlus -> v.asCapacitorEnergy(withSign = showPlus) }
        )

    /**
     * Formatted with millisAsTimeSec, which treats the value as milliseconds. SHIELD_RECHARGE_TIME
     * and every duration source below use the same conversion.
     */
    val CAPACITOR_RECHARGE_TIME =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.capacitor.rechargeTime },
            isInvertedProperty = false,
            description = "capacitor recharge time",
            valueFormatter = { v, showPlus -> v.millisAsTimeSec(withSign = showPlus) }
        )

    /**
     * Builds an inverted mandatory source for one electronic-warfare resistance. The description
     * is prefixed with "resistance to ", so "ECM warfare" becomes "resistance to ECM warfare". The
     * formatter passes fractionAsPercentage a precision of 0 in condensed descriptions and 1
     * otherwise, together with the sign flag.
     */
    private fun effectOnResistance(property: (Fit) -> AttributeProperty<*>, description: String) =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = property,
            isInvertedProperty = true,
            description = "resistance to $description",
            valueFormatter = { v, showPlus, forCondensedDesc -> v.fractionAsPercentage(if (forCondensedDesc) 0 else 1, showPlus) }
        )

    /**
     * Each call reads one resistance property from fit.electronicWarfare. The string argument
     * becomes the tail of the description.
     */
    val ECM_RESISTANCE =  effectOnResistance({ it.electronicWarfare.ecmResistance }, "ECM warfare")
    val ENERGY_WARFARE_RESISTANCE = effectOnResistance({ it.electronicWarfare.energyNeutralizationResistance }, "capacitor warfare")
    val WEAPON_DISRUPTION_RESISTANCE =  effectOnResistance({ it.electronicWarfare.weaponDisruptionResistance }, "weapon disruption")
    val SENSOR_DAMPENER_RESISTANCE = effectOnResistance({ it.electronicWarfare.sensorDampenerResistance }, "sensor dampening")
    val TARGET_PAINTER_RESISTANCE = effectOnResistance({ it.electronicWarfare.targetPainterResistance }, "target painting")
    val STASIS_WEBIFIER_RESISTANCE = effectOnResistance({ it.electronicWarfare.stasisWebifierResistance }, "stasis webifiers")

    /**
     * Received-repair effectiveness uses asPercentage rather than fractionAsPercentage, with the
     * same switch between precision 0 in condensed text and 1 in full text.
     */
    val REMOTE_REPAIR_EFFECTIVENESS_ON_SELF =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.ship.remoteRepairEffectiveness },
            isInvertedProperty = false,
            description = "effectiveness of remote repairs received",
            valueFormatter = { v, showPlus, forCondensedDesc -> v.asPercentage(if (forCondensedDesc) 0 else 1, showPlus) },
        )

    val REMOTE_ASSISTANCE_EFFECTIVENESS_ON_SELF =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.ship.remoteAssistanceEffectiveness },
            isInvertedProperty = false,
            description = "effectiveness of remote assistance received",
            valueFormatter = { v, showPlus, forCondensedDesc -> v.asPercentage(if (forCondensedDesc) 0 else 1, showPlus) },
        )

    /**
     * Scan resolution, targeting range and sensor strength are all read from fit.targeting. Sensor
     * strength is the single strength property under targeting.sensors.
     */
    val SCAN_RESOLUTION =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.targeting.scanResolution },
            isInvertedProperty = false,
            description = "scan resolution",
            valueFormatter = { v, showPlus -> v.asScanResolution(withSign = showPlus) },
        )

    val TARGETING_RANGE =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.targeting.targetingRange },
            isInvertedProperty = false,
            description = "targeting range",
            valueFormatter = { v, showPlus -> v.asDistance(withSign = showPlus) },
        )

    val SENSOR_STRENGTH =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.targeting.sensors.strength },
            isInvertedProperty = false,
            description = "sensor strength",
            valueFormatter = { v, showPlus -> v.asSensorStrength(withSign = showPlus) }
        )

    /**
     * Only modules passing isShieldBoosterInclAncillary are asked for shieldHpBoosted; every other
     * module contributes null before the affected-set check.
     */
    val SHIELD_BOOST_AMOUNT = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, { isShieldBoosterInclAncillary(it) }, Module::shieldHpBoosted) },
        isInvertedProperty = false,
        description = "shield HP boosted",
        valueFormatter = { v, showPlus -> v.asHitPoints(withSign = showPlus) },
        missingItemsText = "No shield boosters fitted"
    )

    /**
     * Mirrors the shield booster entry: only modules passing isArmorRepairerInclAncillary are
     * asked for armorHpRepaired.
     */
    val ARMOR_REPAIR_AMOUNT = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, { isArmorRepairerInclAncillary(it) }, Module::armorHpRepaired) },
        isInvertedProperty = false,
        description = "armor HP repaired",
        valueFormatter = { v, showPlus -> v.asHitPoints(withSign = showPlus) },
        missingItemsText = "No armor repairers fitted"
    )

    /**
     * These duration sources are not inverted. The formatter therefore shows the raw duration
     * through millisAsTimeSec and ignores showPlus.
     */
    val SHIELD_BOOSTER_DURATION = filteredModuleDuration("shield booster duration", false, "No shield boosters fitted") { isShieldBoosterInclAncillary(it) }
    val ARMOR_REPAIRER_DURATION = filteredModuleDuration("armor repairer duration", false, "No armor repairers fitted") { isArmorRepairerInclAncillary(it) }
    val STRUCTURE_REPAIRER_DURATION = filteredModuleDuration("structure repairer duration", false, "No structure repairers fitted") { isStructureRepairer(it) }

    /**
     * The HP formatters forward the condensed flag to asHitPoints as isCondensedDesc, in addition
     * to the sign flag.
     */
    val SHIELD_HP =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.defenses.shield.hp },
            isInvertedProperty = false,
            description = "shield HP",
            valueFormatter = { v, showPlus, forCondensedDesc -> v.asHitPoints(isCondensedDesc = forCondensedDesc, withSign = showPlus) },
        )

    val ARMOR_HP =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.defenses.armor.hp },
            isInvertedProperty = false,
            description = "armor HP",
            valueFormatter = { v, showPlus, forCondensedDesc -> v.asHitPoints(isCondensedDesc = forCondensedDesc, withSign = showPlus) },
        )

    val STRUCTURE_HP =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.defenses.structure.hp },
            isInvertedProperty = false,
            description = "structure HP",
            valueFormatter = { v, showPlus, forCondensedDesc -> v.asHitPoints(isCondensedDesc = forCondensedDesc, withSign = showPlus) },
        )

    /**
     * Shows the hp the effects add to the defense's raw hp property as the ehp they add.
     */
    fun absoluteEhpEffect(description: String, defense: (Fit) -> ItemDefense): GenericDisplayedEffectSource = object : GenericDisplayedEffectSource(description) {
        // Reads the effects on the defense's raw hp property. The whole collection counts only
        // when operation() reports MOD_ADD, and its cumulativeMagnitude(false) is taken as the hp
        // added. No effects, any other operation, or a total of exactly 0.0 all lead to
        // Missing("No HP modules fitted").
        override fun valueOrMissingText(fit: Fit, appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>, isCondensedDesc: Boolean): ValueOrMissing {
            val itemDefense = defense(fit)
            // Null-safe chain: each takeIf that fails makes the elvis operator return the Missing
            // result, so the caller never sees a zero EHP value.
            val hp = appliedEffects[itemDefense.hp]?.takeIf { it.operation() == AttributeModifier.Operation.MOD_ADD }?.cumulativeMagnitude(false)
                ?.takeIf { it != 0.0 } ?: return Missing("No HP modules fitted")
            // Converts the added hp with the defense's own toEhp and always shows a sign. For
            // example, an added 1000 hp is shown as toEhp(1000) through asHitPoints with withSign
            // = true.
            return Value(itemDefense.toEhp(hp).asHitPoints(withSign = true, isCondensedDesc = isCondensedDesc))
        }
    }
    /**
     * Only shield and armor get an absolute EHP entry. Each passes the ItemDefense whose hp
     * effects are converted.
     */
    val ABSOLUTE_SHIELD_EHP = absoluteEhpEffect("shield EHP") { it.defenses.shield }
    val ABSOLUTE_ARMOR_EHP = absoluteEhpEffect("armor EHP") { it.defenses.armor }

    /**
     * Shield recharge time uses the same millisecond formatting as capacitor recharge time.
     */
    val SHIELD_RECHARGE_TIME =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.defenses.shield.rechargeTime },
            isInvertedProperty = false,
            description = "shield recharge time",
            valueFormatter = { v, showPlus -> v.millisAsTimeSec(withSign = showPlus) }
        )


    /**
     * Has no type filter: any module whose miningAmount property is affected qualifies, and the
     * first such module in modules.all order is used.
     */
    val MINING_AMOUNT = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::miningAmount) },
        isInvertedProperty = false,
        description = "mining amount",
        valueFormatter = { v, showPlus -> v.asVolume(withSign = showPlus) },
        missingItemsText = "No relevant mining modules fitted"
    )

    /**
     * Has no filter, so the first module whose activation duration is affected is used, whatever
     * kind of module it is; the affected set alone limits the match.
     */
    val MINING_CYCLE_DURATION = filteredModuleDuration("mining cycle duration", false, "No affected mining modules fitted")
    /**
     * Both regular and frequency mining lasers pass the filter.
     */
    val MINING_LASER_OPTIMAL_RANGE = filteredOptimalRange("mining laser optimal range", "No mining lasers fitted") { isMiningLaser(it) || isFrequencyMiningLaser(it) }

    /**
     * Residue probability is formatted with asPercentage at precision 1. Crit chance below uses
     * fractionAsPercentage, so the two probabilities go through different helpers.
     */
    val MINING_RESIDUE_PROBABILITY =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::miningResidueProbability) },
            isInvertedProperty = false,
            description = "mining residue probability",
            valueFormatter = { v, showPlus -> v.asPercentage(1, showPlus) },
            missingItemsText = "No relevant mining modules fitted"
        )

    val MINING_CRIT_CHANCE =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::miningCritChance) },
            isInvertedProperty = false,
            description = "mining critical success chance",
            valueFormatter = { v, showPlus -> v.fractionAsPercentage(1, showPlus) },
            missingItemsText = "No relevant mining modules fitted"
        )

    /**
     * valueByEnum builds one resistance source per DamageType through resistanceEffect. Armor gets
     * the same per-type set on the next entry.
     */
    val SHIELD_RESISTANCES: ValueByEnum<DamageType, AppliedEffectSource> =
        valueByEnum { damageType -> resistanceEffect({ it.defenses.shield }, "shield", damageType) }
    val ARMOR_RESISTANCES: ValueByEnum<DamageType, AppliedEffectSource> =
        valueByEnum { damageType -> resistanceEffect({ it.defenses.armor }, "armor", damageType) }


    /**
     * The combined entries cover every damage-type resistance of one layer at once. Structure has
     * only this combined form, with no per-type set.
     */
    val MULTIPLE_SHIELD_RESISTANCES  = multipleResistances({ it.defenses.shield }, "shield resistances")
    val MULTIPLE_ARMOR_RESISTANCES  = multipleResistances({ it.defenses.armor }, "armor resistances")
    val MULTIPLE_STRUCTURE_RESISTANCES  = multipleResistances({ it.defenses.structure }, "structure resistances")

    /**
     * Ship mass is read from fit.propulsion alongside max velocity, inertia and speed limit.
     */
    val MASS =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.propulsion.mass },
            isInvertedProperty = false,
            description = "ship mass",
            valueFormatter = { v, showPlus -> v.asShipMass(withSign = showPlus) }
        )

    /**
     * Ignores the affected set and returns the ship's jump drive consumption amount directly. For
     * a ship without that property the selector gives null, which is the case the missing text
     * covers.
     */
    val JUMP_DRIVE_CONSUMPTION_AMOUNT = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, _ -> fit.ship.jumpDriveConsumptionAmount },
        isInvertedProperty = false,
        description = "fuel needed",
        valueFormatter = { v, showPlus -> v.asUnits(withSign = showPlus) },
        missingItemsText = "Ship is not jump-capable"
    )

    /**
     * Warp speed is read from fit.ship, like signature radius and locked targets.
     */
    val WARP_SPEED =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.ship.warpSpeed },
            isInvertedProperty = false,
            description = "warp speed",
            valueFormatter = { v, showPlus -> v.asWarpSpeed(withSign = showPlus) }
        )

    val DRONE_BANDWIDTH =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.drones.bandwidth.totalProperty },
            isInvertedProperty = false,
            description = "drone bandwidth",
            valueFormatter = { v, showPlus -> v.asDroneBandwidth(withSign = showPlus) }
        )

    /**
     * Ignores the sign flag. The condensed form prefixes "<" to the asSpeed text, while the full
     * form shows the asSpeed text alone.
     */
    val SPEED_LIMIT =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.propulsion.speedLimit },
            isInvertedProperty = false,
            description = "speed limit",
            valueFormatter = { v, _, forCondensedDesc -> if (forCondensedDesc) "<" + v.asSpeed() else v.asSpeed() }
        )

    /**
     * Selects the module's scanTime. PROBE_SCAN_TIME_EFFECT below selects scanTime on the loaded
     * charge instead, and both use the description "scan time".
     */
    val SCAN_TIME_EFFECT = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::scanTime) },
        isInvertedProperty = false,
        description = "scan time",
        valueFormatter = { v, showPlus -> v.millisAsTimeSec(withSign = showPlus) },
        missingItemsText = "No scan probe launchers fitted"
    )

    /**
     * Charge-based: only modules holding a loaded charge are examined, and the deviation is shown
     * in AU.
     */
    val SCAN_DEVIATION_EFFECT = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedChargeProperty(affectedProperties, Charge::scanDeviation) },
        isInvertedProperty = false,
        description = "scan deviation",
        valueFormatter = { v, showPlus -> v.asDistanceAu(withSign = showPlus) },
        missingItemsText = "No scan probes fitted"
    )

    val SCAN_SENSOR_STRENGTH_EFFECT = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedChargeProperty(affectedProperties, Charge::scanStrength) },
        isInvertedProperty = false,
        description = "scan sensor strength",
        valueFormatter = { v, showPlus -> v.asSensorStrength(withSign = showPlus) },
        missingItemsText = "No scan probes fitted"
    )

    val PROBE_SCAN_TIME_EFFECT = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedChargeProperty(affectedProperties, Charge::scanTime) },
        isInvertedProperty = false,
        description = "scan time",
        valueFormatter = { v, showPlus -> v.millisAsTimeSec(withSign = showPlus) },
        missingItemsText = "No affected probes fitted"
    )


    /**
     * Returns the character's missile damage multiplier only when at least one fitted module
     * passes isMissileLauncher, and null otherwise. It never checks the affected set, so the
     * property is returned whether or not an effect touches it.
     */
    fun Fit.missileDamageMultiplierIfMissileLaunchersFitted(): AttributeProperty<*>? {
        val eveData = IxlavikContext.eveData
        return modules.all.any { eveData.isMissileLauncher(it.type) }
            .let { areMissileLaunchersFitted -> if (areMissileLaunchersFitted) character.missileDamageMultiplier else null }
    }

    /**
     * Relies on the launcher check above, so a fit without any missile launcher shows the missing
     * text instead of a value.
     */
    val MISSILE_DAMAGE_MULTIPLIER = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, _ -> fit.missileDamageMultiplierIfMissileLaunchersFitted() },
        isInvertedProperty = false,
        description = "missile damage",
        valueFormatter = { v, showPlus -> v.asDamage(withSign = showPlus) },
        missingItemsText = "No missile launchers fitted"
    )

    /**
     * Shared factory for dps entries. The value is shown as a plain number through
     * toDecimalWithPrecisionAtMost(1), with addSign adding a sign when showPlus is set. The
     * damageMultiplier lambda is passed straight through as the property selector.
     */
    private fun dpsEffect(
        description: String,
        missingText: String,
        damageMultiplier: (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
    ) = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = damageMultiplier,
        isInvertedProperty = false,
        description = description,
        valueFormatter = { v, showPlus -> v.toDecimalWithPrecisionAtMost(1).addSign(showPlus) },
        missingItemsText = missingText,
    )

    /**
     * Selects activationDuration from the first module that passes the filter and whose duration
     * is affected. When inverted, the value is shown as 1/v through toDecimalWithPrecision(2); for
     * example, v = 0.8 gives 1.25. Otherwise it is shown with millisAsTimeSec. Neither form shows
     * a sign, and the default filter accepts every module.
     */
    fun filteredModuleDuration(name: String, isInvertedProperty: Boolean = false, noAffectedModulesMessage: String, filter: EveData.(ModuleType) -> Boolean = { true }) =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, filter, Module::activationDuration) },
            isInvertedProperty = isInvertedProperty,
            description = name,
            valueFormatter = { v, _ -> if(isInvertedProperty) (1 / v).toDecimalWithPrecision(2) else v.millisAsTimeSec() },
            missingItemsText = noAffectedModulesMessage
        )
    /**
     * Builds the description "<typeName> rate of fire" as an inverted duration source. The missing
     * text pluralises by appending "s", so "laser" gives "No lasers fitted". The filter is passed
     * positionally after the named arguments.
     */
    fun rateOfFire(typeName: String, filter: EveData.(ModuleType) -> Boolean) = filteredModuleDuration(typeName + " rate of fire", isInvertedProperty = true, noAffectedModulesMessage = "No ${typeName}s fitted", filter)

    /**
     * The default filter accepts any module. In that case only the affected set decides whose
     * optimal range is used.
     */
    fun filteredOptimalRange(description: String, missingText: String, filter: EveData.(ModuleType) -> Boolean = { true }) =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, filter){ it.optimalRange } },
            isInvertedProperty = false,
            description = description,
            valueFormatter = { v, showPlus -> v.asDistance(withSign = showPlus) },
            missingItemsText = missingText
        )

    /**
     * Same as filteredOptimalRange but selects falloffRange, with the same default filter that
     * accepts every module.
     */
    fun filteredFalloff(description: String, missingText: String, filter: EveData.(ModuleType) -> Boolean = { true }) =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, filter){ it.falloffRange } },
            isInvertedProperty = false,
            description = description,
            valueFormatter = { v, showPlus -> v.asDistance(withSign = showPlus) },
            missingItemsText = missingText
        )




    /**
     * Has no type filter: typeName only shapes the description and the missing text. The first
     * module whose trackingSpeed is affected is used.
     */
    private fun turretTrackingSpeed(typeName: String) =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties) { it.trackingSpeed } },
            isInvertedProperty = false,
            description = "$typeName tracking speed",
            valueFormatter = { v, showPlus -> v.asTrackingSpeed(showPlus) },
            missingItemsText = "No ${typeName}s fitted"
        )

    /**
     * Has no type filter and selects powerNeed. The description is free text, so the same factory
     * serves armor repairers, shield upgrades and weapon families.
     */
    private fun powerNeed(description: String, missingText: String) =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::powerNeed) },
            isInvertedProperty = false,
            description = description,
            valueFormatter = { v, showPlus -> v.asPower(withSign = showPlus) },
            missingItemsText = missingText
        )

    /**
     * Selects capacitorNeed from modules that pass the filter and formats it as capacitor energy
     * with an optional sign. The default filter accepts every module.
     */
    fun filteredCapacitorNeed(name: String, noAffectedModulesMessage: String, filter: EveData.(ModuleType) -> Boolean = { true }) =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, filter, Module::capacitorNeed) },
            isInvertedProperty = false,
            description = name,
            valueFormatter = { v, showPlus -> v.asCapacitorEnergy(withSign = showPlus) },
            missingItemsText = noAffectedModulesMessage
        )

    /**
     * Has no type filter and selects cpuNeed. The name and the message only change the displayed
     * texts.
     */
    fun cpuNeed(name: String, noAffectedModulesMessage: String) =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::cpuNeed) },
            isInvertedProperty = false,
            description = name,
            valueFormatter = { v, showPlus -> v.asCpu(withSign = showPlus) },
            missingItemsText = noAffectedModulesMessage
        )

    /**
     * Access difficulty bonus is formatted with asPercentageWithPrecisionAtMost(1). There is no
     * type filter, so salvager and analyzer entries differ only in their texts.
     */
    private fun accessDifficultyBonus(description: String, missingText: String) =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::accessDifficultyBonus) },
            isInvertedProperty = false,
            description = description,
            valueFormatter = { v, showPlus -> v.asPercentageWithPrecisionAtMost(1, showPlus) },
            missingItemsText = missingText
        )

    /**
     * Virus coherence is shown as a plain number with at most one decimal and an optional sign.
     * The default filter accepts every module.
     */
    fun virusCoherence(description: String, missingText: String, filter: EveData.(ModuleType) -> Boolean = { true }) =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, filter, Module::virusCoherence) },
            isInvertedProperty = false,
            description = description,
            valueFormatter = { v, showPlus -> v.toDecimalWithPrecisionAtMost(1).addSign(showPlus) },
            missingItemsText = missingText
        )












    /**
     * The selector reads only each loaded charge's EM damage property. A charge matches when its
     * EM damage is affected, and the other damage types are never consulted.
     */
    fun missileDamage(name: String, noAffectedModulesMessage: String) =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedChargeProperty(affectedProperties, { ch -> ch.damagePropertyByType.get(DamageType.EM) }) },
            isInvertedProperty = false,
            description = name,
            valueFormatter = { v, showPlus -> v.asDamage(withSign = showPlus) },
            missingItemsText = noAffectedModulesMessage
        )

    /**
     * The selector returns a module's damageMultiplier only when its type is a turret or vorton
     * projector. typeName feeds only the description "<typeName> dps" and the missing text.
     */
    private fun turretDps(typeName: String) = dpsEffect(typeName + " dps", "No ${typeName}s fitted") { fit, affectedProperties ->
        fit.anyAffectedModuleProperty(affectedProperties) { mod ->
            mod.takeIf { IxlavikContext.eveData.isTurretOrVortonProjector(it.type) }?.damageMultiplier
        }
    }

    /**
     * Performs the same check through eveData.takeIf: the context object survives only if the
     * predicate holds, and is then mapped to the module's damageMultiplier. The description
     * becomes "<typeName> volley damage".
     */
    fun turretDamage(typeName: String) = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties ->
            fit.anyAffectedModuleProperty(affectedProperties) { mod ->
                IxlavikContext.eveData.takeIf { it.isTurretOrVortonProjector(mod.type) }?.let { mod.damageMultiplier }
            }
        },
        isInvertedProperty = false,
        description = typeName + " volley damage",
        valueFormatter = { v, showPlus -> v.asDamage(withSign = showPlus) },
        missingItemsText = "No ${typeName}s fitted"
    )
    /**
     * Each weapon family gets dps, volley damage and rate of fire. Only the rate of fire filters
     * by the specific family; the dps and damage entries accept any turret or vorton projector.
     */
    val PROJECTILE_WEAPON_DPS: GenericDisplayedEffectSource = turretDps("projectile weapon")
    val PROJECTILE_WEAPONS_DAMAGE = turretDamage("projectile weapon")
    val PROJECTILE_WEAPONS_RATE_OF_FIRE = rateOfFire("projectile weapon") { it.isProjectileWeapon() }

    val ENERGY_WEAPONS_DPS: GenericDisplayedEffectSource = turretDps("laser")
    val ENERGY_WEAPONS_DAMAGE = turretDamage("laser")
    val ENERGY_WEAPONS_RATE_OF_FIRE = rateOfFire("laser") { it.isEnergyWeapon() }

    val HYBRID_DPS: GenericDisplayedEffectSource = turretDps("hybrid weapon")
    val HYBRID_WEAPONS_DAMAGE = turretDamage("hybrid weapon")
    val HYBRID_WEAPONS_RATE_OF_FIRE = rateOfFire("hybrid weapon") { it.isHybridWeapon() }

    val VORTON_PROJECTOR_DPS: GenericDisplayedEffectSource = turretDps("vorton projector")
    val VORTON_PROJECTOR_DAMAGE = turretDamage("vorton projector")
    val VORTON_PROJECTOR_RATE_OF_FIRE = rateOfFire("vorton projector") { it.isVortonProjector() }

    val ENTROPIC_DISINTEGRATOR_DPS: GenericDisplayedEffectSource = turretDps("entropic disintegrator")
    val ENTROPIC_DISINTEGRATOR_DAMAGE = turretDamage("entropic disintegrator")
    val ENTROPIC_DISINTEGRATOR_RATE_OF_FIRE = rateOfFire("entropic disintegrator") { it.isEntropicDisintegrator() }

    /**
     * Missile launcher rate of fire uses the same inverted duration source as the turret families,
     * filtered by isMissileLauncher.
     */
    val MISSILE_LAUNCHER_RATE_OF_FIRE = rateOfFire("missile launcher") { isMissileLauncher(it) }
    /**
     * The selector returns the character's missile damage multiplier directly. It skips the
     * launcher check used by MISSILE_DAMAGE_MULTIPLIER and does not consult the affected set.
     */
    val MISSILE_DPS: GenericDisplayedEffectSource = dpsEffect("missile DPS", "No missile launchers fitted") { fit, _ -> fit.character.missileDamageMultiplier }

    /**
     * Missile velocity, flight time, explosion radius and explosion velocity all read properties
     * of the loaded charges, so empty launchers lead to "No missiles fitted".
     */
    val MISSILE_VELOCITY = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedChargeProperty(affectedProperties, Charge::missileVelocity) },
        isInvertedProperty = false,
        description = "missile velocity",
        valueFormatter = { v, showPlus -> v.asSpeed(withSign = showPlus) },
        missingItemsText = "No missiles fitted"
    )

    val MISSILE_FLIGHT_TIME = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedChargeProperty(affectedProperties, Charge::missileFlightTime) },
        isInvertedProperty = false,
        description = "missile flight time",
        valueFormatter = { v, showPlus -> v.millisAsTimeSec(withSign = showPlus) },
        missingItemsText = "No missiles fitted"
    )

    /**
     * Combines velocity and flight time into one entry.
     */
    val MISSILE_FLIGHT_DISTANCE: GenericDisplayedEffectSource = MissileFlightDistanceEffectSource

    /**
     * Explosion radius is formatted as a distance, while explosion velocity on the next entry is
     * formatted as a speed.
     */
    val MISSILE_EXPLOSION_RADIUS = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedChargeProperty(affectedProperties, Charge::explosionRadius) },
        isInvertedProperty = false,
        description = "missile explosion radius",
        valueFormatter = { v, showPlus -> v.asDistance(withSign = showPlus) },
        missingItemsText = "No missiles fitted"
    )

    val MISSILE_EXPLOSION_VELOCITY = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedChargeProperty(affectedProperties, Charge::explosionVelocity) },
        isInvertedProperty = false,
        description = "missile explosion velocity",
        valueFormatter = { v, showPlus -> v.asSpeed(withSign = showPlus) },
        missingItemsText = "No missiles fitted"
    )

    /**
     * Turret rate of fire, optimal range and falloff filter by isTurret. Turret damage and
     * tracking speed rely on their own selectors, and the capacitor need entry has no filter.
     */
    val TURRET_RATE_OF_FIRE = rateOfFire("turret") { isTurret(it) }
    val TURRET_DAMAGE = turretDamage("turret")
    val TURRET_OPTIMAL_RANGE = filteredOptimalRange("turret optimal range", "No turrets fitted") { isTurret(it) }
    val TURRET_FALLOFF = filteredFalloff("turret falloff", "No turrets fitted") { isTurret(it) }
    val TURRET_CAPACITOR_NEED = filteredCapacitorNeed("turret capacitor need", "No turrets needing capacitor fitted")
    val TURRET_TRACKING_SPEED = turretTrackingSpeed("turret")

    /**
     * These capacitor and power entries mix filtered factories for remote armor repairers and
     * propulsion modules with an unfiltered power need entry.
     */
    val ARMOR_REPAIRER_POWER_NEED = powerNeed("power grid need for armor repairers", "No armor repairers fitted")
    val REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of remote armor repairers", "No remote armor repairers fitted") { isRemoteArmorRepairerInclAncillaryAndMutadaptive(it) }
    val PROPMOD_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of propulsion modules", "No propulsion modules fitted") { isPropulsionModule(it) }
    val PROPMOD_DURATION = filteredModuleDuration("duration of propulsion modules", false, "No propulsion modules fitted"){ isPropulsionModule(it) }
    /**
     * Formats the value with toString, so the raw number is shown without unit, rounding or sign.
     */
    val WARP_CAPACITOR_NEED =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { fit -> fit.ship.warpCapacitorNeed },
            isInvertedProperty = false,
            description = "capacitor need for warping",
            valueFormatter = { v, _ -> v.toString() }
        )
    /**
     * Uses each drone group's shield hp property as the measure of durability.
     */
    val DRONE_DURABILITY = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedDroneProperty(affectedProperties, { it.defenses.shield.hp }) },
        isInvertedProperty = false,
        description = "drone HP",
        valueFormatter = { v, showPlus -> v.asHitPoints(withSign = showPlus) },
        missingItemsText = "No drones fitted"
    )
    /**
     * Yield is shown as a plain number with at most one decimal and no sign.
     */
    val DRONE_MINING_YIELD = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::miningAmount) },
        isInvertedProperty = false,
        description = "mining drone yield",
        valueFormatter = { v, _ -> v.toDecimalWithPrecisionAtMost(1) },
        missingItemsText = "No mining drones fitted"
    )
    /**
     * The ice harvesting duration uses each drone group's activationDuration and shows it as
     * seconds with an optional sign.
     */
    val DRONE_ICE_HARVESTING_DURATION = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::activationDuration) },
        isInvertedProperty = false,
        description = "ice harvesting drone cycle duration",
        valueFormatter = { v, showPlus -> v.millisAsTimeSec(withSign = showPlus) },
        missingItemsText = "No ice harvesting drones fitted"
    )
    /**
     * Tries shieldHpBoosted first and falls back to armorHpRepaired, so a group with both is
     * tested only on its shield property. asHitPoints receives false as its first argument.
     */
    val DRONE_REPAIR_AMOUNT = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties ->
            fit.anyAffectedDroneProperty(affectedProperties) { it.shieldHpBoosted ?: it.armorHpRepaired }
        },
        isInvertedProperty = false,
        description = "HP boosted",
        valueFormatter = { v, showPlus -> v.asHitPoints(false, withSign = showPlus) },
        missingItemsText = "No repair drones fitted"
    )
    val SENTRY_DAMAGE = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::damageMultiplier) },
        isInvertedProperty = false,
        description = "sentry damage",
        valueFormatter = { v, showPlus -> v.asDamage(withSign = showPlus) },
        missingItemsText = "No sentry drones fitted"
    )
    /**
     * Uses asStandardPercentage, which receives the condensed flag and the sign flag, and does the
     * same for the dampening and resistance entries.
     */
    val DRONE_WEB_FACTOR = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::speedFactorBonus) },
        isInvertedProperty = false,
        description = "web drone velocity factor",
        valueFormatter = { v, showPlus, isCondensedDesc -> v.asStandardPercentage(isCondensedDesc, showPlus) },
        missingItemsText = "No stasis web drones fitted"
    )

    /**
     * Targeting range and scan resolution dampening select bonus properties of any module. There
     * is no type filter, even though both share the sensor dampener missing text.
     */
    val TARGETING_RANGE_DAMPENING = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::targetingRangeBonus) },
        isInvertedProperty = false,
        description = "targeting range dampening",
        valueFormatter = { v, showPlus, isCondensedDesc -> v.asStandardPercentage(isCondensedDesc, showPlus)  },
        missingItemsText = "No remote sensor dampeners fitted"
    )

    val SCAN_RESOLUTION_DAMPENING = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::scanResolutionBonus) },
        isInvertedProperty = false,
        description = "scan resolution dampening",
        valueFormatter = { v, showPlus, isCondensedDesc -> v.asStandardPercentage(isCondensedDesc, showPlus)  },
        missingItemsText = "No remote sensor dampeners fitted"
    )

    /**
     * ECM capacitor need reuses the isEcm filter of the ECM range entries, and burst jammers reuse
     * isBurstJammer.
     */
    val ECM_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of ECM modules", "No ECM modules fitted") { it.isEcm() }
    val BURST_JAMMER_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of burst jammers", "No burst jammers fitted") { isBurstJammer(it) }
    /**
     * Selects targetingDelayAfterDecloaking from any module and shows it as seconds.
     */
    val TARGETING_DELAY_AFTER_DECLOAKING = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::targetingDelayAfterDecloaking) },
        isInvertedProperty = false,
        description = "targeting delay after decloaking",
        valueFormatter = { v, showPlus -> v.millisAsTimeSec(withSign = showPlus) },
        missingItemsText = "No cloaking devices fitted"
    )

    /**
     * For each module the bonuses are tried in a fixed order: optimal range, falloff, tracking,
     * missile velocity, flight time, explosion velocity, explosion radius. The first non-null one
     * is the only one tested against the affected set. Example: a module with both optimal and
     * tracking bonuses, where only tracking is affected, yields null.
     */
    val WEAPON_DISRUPTOR_EFFECTIVENESS = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties ->
            fit.anyAffectedModuleProperty(affectedProperties) { mod ->
                mod.optimalRangeBonus ?: mod.falloffBonus ?: mod.trackingSpeedBonus ?: mod.missileVelocityBonus ?: mod.missileFlightTimeBonus ?: mod.explosionVelocityBonus ?: mod.explosionRadiusBonus
            }
        },
        isInvertedProperty = false,
        description = "weapon disruptor effectiveness",
        valueFormatter = { v, _ -> v.toString() },
        missingItemsText = "No weapon disruptors fitted"
    )

    /**
     * Selects signatureRadiusBonus and shows it with toString, without unit or sign.
     */
    val TARGET_PAINTER_EFFECTIVENESS = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::signatureRadiusBonus) },
        isInvertedProperty = false,
        description = "target painter effectiveness",
        valueFormatter = { v, _ -> v.toString() },
        missingItemsText = "No target painters fitted"
    )

    /**
     * Both command burst limits filter by isCommandBurst and show an integer. They differ only in
     * using maxGroupOnline or maxGroupActive.
     */
    val MAX_COMMAND_BURSTS_ONLINE = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, { isCommandBurst(it) }, Module::maxGroupOnline) },
        isInvertedProperty = false,
        description = "max. command bursts online",
        valueFormatter = { v, showPlus -> v.asIntNumber(withSign = showPlus) },
        missingItemsText = "No command burst modules fitted"
    )

    val MAX_COMMAND_BURSTS_ACTIVE = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, { isCommandBurst(it) }, Module::maxGroupActive) },
        isInvertedProperty = false,
        description = "max. command bursts active",
        valueFormatter = { v, showPlus -> v.asIntNumber(withSign = showPlus) },
        missingItemsText = "No command burst modules fitted"
    )

    /**
     * The filter matches every module that is not an energy nosferatu, so any other module with an
     * affected capacitor need qualifies.
     */
    val CAPACITOR_EMISSION_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of capacitor emission modules", "No capacitor emission modules fitted") { !isEnergyNosferatu(it) }

    val ELECTRONICS_UPGRADES_CPU_NEED = cpuNeed("cpu need of electronics upgrades modules", "No electronics upgrades modules fitted")
    val POWER_UPGRADES_CPU_NEED = cpuNeed("cpu need of power upgrade modules", "No power upgrade modules fitted")
    /**
     * Ice harvester duration has no filter and is not inverted, so it shows the first affected
     * activation duration as seconds.
     */
    val ICE_HARVESTER_DURATION =  filteredModuleDuration("duration of ice harvesters", false, "No ice harvesters fitted")
    val SALVAGER_ACCESS_DIFFICULTY_BONUS = accessDifficultyBonus("salvager access chance bonus", "No salvagers fitted")
    val RELIC_ANALYZER_ACCESS_DIFFICULTY_BONUS = accessDifficultyBonus("relic analyzer access chance bonus", "No relic analyzers fitted")
    val RELIC_ANALYZER_VIRUS_COHERENCE = virusCoherence("relic analyzer virus coherence", "No relic analyzers fitted")
    val DATA_ANALYZER_ACCESS_DIFFICULTY_BONUS = accessDifficultyBonus("data analyzer access chance bonus", "No data analyzers fitted")
    val DATA_ANALYZER_VIRUS_COHERENCE = virusCoherence("data analyzer virus coherence", "No data analyzers fitted")
    /**
     * Virus strength is shown the same way as virus coherence, as a number with at most one
     * decimal and an optional sign.
     */
    val DATA_ANALYSER_VIRUS_STRENGTH =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::virusStrength) },
            isInvertedProperty = false,
            description = "data analyser virus strength",
            valueFormatter = { v, showPlus -> v.toDecimalWithPrecisionAtMost(1).addSign(showPlus) },
            missingItemsText = "No data analyzers fitted"
        )
    /**
     * Booster and repairer capacitor needs reuse the ancillary-inclusive predicates of the shield
     * and armor repair amount entries.
     */
    val SHIELD_BOOSTER_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of shield boosters", "No shield boosters fitted") { isShieldBoosterInclAncillary(it) }
    val ARMOR_REPAIRER_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of armor repairers", "No armor repairers fitted") { isArmorRepairerInclAncillary(it) }
    val SHIELD_UPGRADES_POWER_NEED = powerNeed("power need of shield upgrade modules", "No shield upgrade modules fitted")

    /**
     * The CPU, power, optimal range, falloff, tracking and capacitor entries for the weapon
     * families have no type filter. Their texts name the family, while the affected set determines
     * the module.
     */
    val ENERGY_WEAPONS_CPU_NEED = cpuNeed("cpu need of lasers", "No lasers fitted")
    val HYBRID_WEAPONS_CPU_NEED = cpuNeed("cpu need of hybrid weapons", "No hybrid fitted")
    val TURRET_CPU_NEED = cpuNeed("cpu need of turrets", "No turrets fitted")
    val ENERGY_WEAPONS_POWER_NEED = powerNeed("power need of lasers", "No lasers fitted")
    val HYBRID_WEAPONS_POWER_NEED = powerNeed("power need of hybrid weapons", "No hybrid weapons fitted")
    val PROJECTILE_WEAPONS_POWER_NEED = powerNeed("power need of projectile weapons", "No projectile weapons fitted")
    val MISSILE_LAUNCHER_CPU_NEED = cpuNeed("cpu need of missile launchers", "No missile launchers fitted")

    val ENERGY_WEAPONS_OPTIMAL_RANGE = filteredOptimalRange("lasers optimal range", "No lasers fitted")
    val HYBRID_WEAPONS_OPTIMAL_RANGE = filteredOptimalRange("hybrid weapons optimal range", "No hybrid weapons fitted")
    val PROJECTILE_WEAPONS_OPTIMAL_RANGE = filteredOptimalRange("projectile weapons optimal range", "No projectile weapons fitted")

    val ENERGY_WEAPONS_FALLOFF = filteredFalloff("lasers falloff", "No lasers fitted")
    val HYBRID_WEAPONS_FALLOFF = filteredFalloff("hybrid weapons falloff", "No hybrid weapons fitted")
    val PROJECTILE_WEAPONS_FALLOFF = filteredFalloff("projectile weapons falloff", "No projectile weapons fitted")

    val ENERGY_WEAPONS_TRACKING_SPEED = turretTrackingSpeed("laser")
    val HYBRID_WEAPONS_TRACKING_SPEED = turretTrackingSpeed("hybrid weapon")
    val PROJECTILE_WEAPONS_TRACKING_SPEED = turretTrackingSpeed("projectile weapon")

    val ENERGY_WEAPONS_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of lasers", "No lasers fitted")
    val HYBRID_WEAPONS_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of hybrid weapons", "No hybrid weapons fitted")

    /**
     * Range of warp scramblers and disruptors is their optimal range, under one combined
     * predicate.
     */
    val WARP_SCRAMBLER_RANGE =
        filteredOptimalRange("range of warp disruptors and scramblers", "No warp disruptors or scramblers fitted") { isWarpScramblerOrDisruptor(it) }

    /**
     * Webifier range calls isStasisWebifier on the type rather than passing the type to an EveData
     * predicate.
     */
    val STASIS_WEBIFIER_RANGE =
        filteredOptimalRange("range of stasis webifiers", "No stasis webifiers fitted") { it.isStasisWebifier() }

    /**
     * Selects speedFactor from any module and shows it as a percentage with at most one decimal.
     */
    val AFTERBURNER_SPEED_FACTOR_BONUS =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::speedFactor) },
            isInvertedProperty = false,
            description = "afterburner speed factor",
            valueFormatter = { v, showPlus -> v.asPercentageWithPrecisionAtMost(1, showPlus) },
            missingItemsText = "No afterburners fitted",
        )

    /**
     * Heat damage is passed to toDecimalWithPrecision(2) with no unit and no sign.
     */
    val HEAT_DAMAGE =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedModuleProperty(affectedProperties, Module::heatDamage) },
            isInvertedProperty = false,
            description = "module heat damage",
            valueFormatter = { v, _ -> v.toDecimalWithPrecision(2) },
            missingItemsText = "No overheatable modules fitted",
        )

    /**
     * The loaded probe's base sensor strength is shown through asPercentage with precision 0.
     */
    val SCAN_PROBE_STRENGTH_BONUS =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties -> fit.anyAffectedChargeProperty(affectedProperties, Charge::baseSensorStrength) },
            isInvertedProperty = false,
            description = "scan probe strength",
            valueFormatter = { v, showPlus -> v.asPercentage(0, showPlus) },
            missingItemsText = "No scan probes fitted",
        )

    /**
     * Salvager duration is a non-inverted duration, so it is shown as seconds without a sign.
     */
    val SALVAGER_DURATION_BONUS = filteredModuleDuration("duration of salvagers", false, "No salvagers fitted") { isSalvager(it) }
    /**
     * These filters match modules whose type requires the skill referenced by itemTypeIds, which
     * is reached through the EveData receiver.
     */
    val AFTERBURNER_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of afterburners", "No afterburners fitted") { it.isSkillRequired(itemTypeIds.afterburnerSkill) }
    val MICROWARPDRIVE_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of microwarpdrives", "No microwarpdrives fitted") { it.isSkillRequired(itemTypeIds.highSpeedManeuveringSkill) }

    /**
     * Reads the attribute table once per evaluation. For each microwarpdrive, propertyOrNull
     * returns null when the module has no overload speed factor bonus, so that module is skipped.
     */
    val MICROWARPDRIVE_OVERLOAD_BONUS = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties ->
            val attributes = IxlavikContext.eveData.attributes
            fit.anyAffectedModuleProperty(affectedProperties, { isMicrowarpdrive(it) }, selector = {
                it.propertyOrNull(attributes.overloadSpeedFactorBonus)
            })
        },
        isInvertedProperty = false,
        description = "benefit of overloading microwarpdrives",
        valueFormatter = { v, showPlus -> v.asPercentageWithPrecisionAtMost(1, showPlus) },
        missingItemsText = "No microwarpdrives fitted"
    )
    /**
     * Same pattern for warp scramblers: isWarpScrambler alone, not disruptors, with the overload
     * range bonus attribute.
     */
    val WARP_SCRAMBLER_OVERLOAD_BONUS = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties ->
            val attributes = IxlavikContext.eveData.attributes
            fit.anyAffectedModuleProperty(
                affectedProperties,
                { it.isWarpScrambler() },
                selector = { it.propertyOrNull(attributes.overloadRangeBonus) }
            )
        },
        isInvertedProperty = false,
        description = "benefit of overloading warp scramblers",
        valueFormatter = { v, showPlus -> v.asPercentageWithPrecisionAtMost(1, showPlus) },
        missingItemsText = "No warp scramblers fitted"
    )

    /**
     * Mandatory: looks up the ship's directional scanner range property by attribute on every
     * evaluation.
     */
    val DIRECTIONAL_SCANNER_RANGE =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { it.ship.property(IxlavikContext.eveData.attributes.directionalScannerRange) },
            isInvertedProperty = false,
            description = "directional scanner range",
            valueFormatter = { v, showPlus -> v.asDistance(withSign = showPlus) }
        )

    /**
     * Nosferatu duration is the only entry that filters positively by isEnergyNosferatu; the
     * capacitor emission entry above excludes the same modules.
     */
    val NOSFERATU_DURATION = filteredModuleDuration("duration of nosferatu", false, "No nosferatus fitted") { isEnergyNosferatu(it) }

    /**
     * Builds an inverted mandatory source for one damage type's resonance of the given defense.
     * The display name is lowercased with Locale.ROOT, so the text does not depend on the default
     * locale, for example the Turkish dotless i. A description reads like "shield <name>
     * resistance".
     */
    private fun resistanceEffect(defense: (Fit) -> ItemDefense, defenseName: String, damageType: DamageType) =
        AppliedEffectSource.fromMandatoryProperty(
            affectingItemProperty = { defense(it).resonances[damageType] },
            isInvertedProperty = true,
            description = "$defenseName ${damageType.displayName.lowercase(Locale.ROOT)} resistance",
            valueFormatter = { v, withSign, isCondensedDesc -> v.asStandardPercentage(isCondensedDesc, withSign) }
        )
    /**
     * Shows the change of each damage type's resistance: one value if all change alike, else one
     * per damage type.
     */
    fun multipleResistances(defense: (Fit) -> ItemDefense, description: String, displayAllValuesInCondensedDesc: Boolean = false): GenericDisplayedEffectSource =
        object : GenericDisplayedEffectSource(description) {
            // An empty defenseName is passed because the inner descriptions aren't shown.
            private val resistances = DamageType.values().associateWith { resistanceEffect(defense, "", it) }

            // Asks each per-type source for its result. Types returning null are dropped, and
            // every non-null ValueOrMissing contributes its text paired with its damage type.
            override fun valueOrMissingText(fit: Fit, appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>, isCondensedDesc: Boolean): ValueOrMissing? {
                val values = resistances.mapNotNull { (damageType, resistance) ->
                    resistance.valueOrMissingText(fit, appliedEffects, isCondensedDesc)?.let { damageType to it.text }
                }
                // Returns null when no type produced text. It returns a single Value when every
                // damage type produced text and all texts are equal; for example, identical texts
                // for all types show that one text once. Otherwise it joins "<displayName> <text>"
                // pairs with ", ", so two types with differing texts give "A x, B y".
                return when {
                    values.isEmpty() -> null
                    (values.size == resistances.size) && (values.distinctBy { it.second }.size == 1) -> Value(values.first().second)
                    else -> Value(values.joinToString(", ") { (damageType, text) -> "${damageType.displayName} $text" })
                }
            }
        }
}
