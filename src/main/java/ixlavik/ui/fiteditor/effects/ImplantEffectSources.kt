/*
 * Builds a fixed set of implant effect sources for the fit editor. Each one is an
 * AppliedEffectSource that takes a fit and the properties an implant affects, finds the fitted
 * item property to display, and formats its value. Most entries delegate to CommonEffectSources
 * factories, passing a display name, the text shown when nothing relevant is fitted and, where
 * needed, a module filter. The rest call AppliedEffectSource.fromOptionalProperty directly with
 * their own property lookup and value formatter. The object exposes only read-only properties,
 * built when it is first accessed and then shared.
 */
package ixlavik.ui.fiteditor.effects

import eve.data.EveData
import eve.data.asDistance
import eve.data.asPercentage
import eve.data.asPercentageWithPrecisionAtMost
import eve.data.asSpeed
import eve.data.typeid.isArmorCommandBurst
import eve.data.typeid.isDataMiner
import eve.data.typeid.isInformationCommandBurst
import eve.data.typeid.isSalvager
import eve.data.typeid.isShieldCommandBurst
import eve.data.typeid.isSkirmishCommandBurst
import eve.data.typeid.isSmartbomb
import eve.data.types.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.Module

/**
 * Entries are grouped by the stat they touch. The trailing lambdas on the filtered factories
 * decide which fitted modules count: a skill-based filter accepts a module only when its type
 * requires the named skill.
 */
internal object ImplantEffectSources {

    // capacitor
    val PROPULSION_JAMMING_CAPACITOR_NEED: AppliedEffectSource =
        CommonEffectSources.filteredCapacitorNeed(
            name = "capacitor need of propulsion jamming modules",
            noAffectedModulesMessage = "No propulsion jamming modules fitted"
        ) { it.isSkillRequired(itemTypeIds.propulsionJammingSkill) }

    /**
     * Differs from the propulsion jamming entry only in its labels and in the skill that selects
     * modules.
     */
    val SENSOR_LINKING_CAPACITOR_NEED: AppliedEffectSource =
        CommonEffectSources.filteredCapacitorNeed(
            name = "capacitor need of sensor linking modules",
            noAffectedModulesMessage = "No sensor linking modules fitted"
        ) { it.isSkillRequired(itemTypeIds.sensorLinkingSkill) }

    val TARGET_PAINTING_CAPACITOR_NEED: AppliedEffectSource =
        CommonEffectSources.filteredCapacitorNeed(
            name = "capacitor need of target painting modules",
            noAffectedModulesMessage = "No target painting modules fitted"
        ) { it.isSkillRequired(itemTypeIds.targetPaintingSkill) }

    val WEAPON_DISRUPTION_CAPACITOR_NEED: AppliedEffectSource =
        CommonEffectSources.filteredCapacitorNeed(
            name = "capacitor need of weapon disruption modules",
            noAffectedModulesMessage = "No weapon disruption modules fitted"
        ) { it.isSkillRequired(itemTypeIds.weaponDisruptionSkill) }

    // cpu
    val ENERGY_GRID_UPGRADES_CPU_NEED: AppliedEffectSource = CommonEffectSources.cpuNeed(
        name = "cpu need of energy grid upgrades modules",
        noAffectedModulesMessage = "No energy grid upgrades modules fitted"
    )

    // duration
    val SMARTBOMB_DURATION: AppliedEffectSource = CommonEffectSources.filteredModuleDuration(
        name = "smartbomb duration",
        noAffectedModulesMessage = "No smartbombs fitted"
    ) { isSmartbomb(it) }

    // turret damage
    val SMALL_PROJECTILE_WEAPONS_DAMAGE: AppliedEffectSource =
        CommonEffectSources.turretDamage("small projectile weapon")

    /**
     * Turret damage entries pass only a weapon label to the factory, so any selection of turrets
     * is left to CommonEffectSources.
     */
    val SMALL_ENERGY_WEAPONS_DAMAGE: AppliedEffectSource =
        CommonEffectSources.turretDamage("small energy weapon")

    val SMALL_HYBRID_WEAPONS_DAMAGE: AppliedEffectSource =
        CommonEffectSources.turretDamage("small hybrid weapon")

    val MEDIUM_PROJECTILE_WEAPONS_DAMAGE: AppliedEffectSource =
        CommonEffectSources.turretDamage("medium projectile weapon")

    val MEDIUM_ENERGY_WEAPONS_DAMAGE: AppliedEffectSource =
        CommonEffectSources.turretDamage("medium energy weapon")

    val MEDIUM_HYBRID_WEAPONS_DAMAGE: AppliedEffectSource =
        CommonEffectSources.turretDamage("medium hybrid weapon")

    val LARGE_PROJECTILE_WEAPONS_DAMAGE: AppliedEffectSource =
        CommonEffectSources.turretDamage("large projectile weapon")

    val LARGE_ENERGY_WEAPONS_DAMAGE: AppliedEffectSource =
        CommonEffectSources.turretDamage("large energy weapon")

    val LARGE_HYBRID_WEAPONS_DAMAGE: AppliedEffectSource =
        CommonEffectSources.turretDamage("large hybrid weapon")

    // missile damage
    val XL_TORPEDO_DAMAGE: AppliedEffectSource = CommonEffectSources.missileDamage(
        name = "XL torpedo volley damage",
        noAffectedModulesMessage = "No XL torpedoes fitted"
    )

    /**
     * Each missile entry supplies only its labels and passes no filter, unlike the filtered
     * capacitor and duration entries.
     */
    val CRUISE_MISSILE_DAMAGE: AppliedEffectSource = CommonEffectSources.missileDamage(
        name = "cruise missile volley damage",
        noAffectedModulesMessage = "No cruise missiles fitted"
    )

    val TORPEDO_DAMAGE: AppliedEffectSource = CommonEffectSources.missileDamage(
        name = "torpedo volley damage",
        noAffectedModulesMessage = "No torpedoes fitted"
    )

    val HEAVY_ASSAULT_MISSILE_DAMAGE: AppliedEffectSource = CommonEffectSources.missileDamage(
        name = "heavy assault missile volley damage",
        noAffectedModulesMessage = "No heavy assault missiles fitted"
    )

    val HEAVY_MISSILE_DAMAGE: AppliedEffectSource = CommonEffectSources.missileDamage(
        name = "heavy missile volley damage",
        noAffectedModulesMessage = "No heavy missiles fitted"
    )

    val LIGHT_MISSILE_DAMAGE: AppliedEffectSource = CommonEffectSources.missileDamage(
        name = "light missile volley damage",
        noAffectedModulesMessage = "No light missiles fitted"
    )

    val ROCKET_DAMAGE: AppliedEffectSource = CommonEffectSources.missileDamage(
        name = "rocket volley damage",
        noAffectedModulesMessage = "No rockets fitted"
    )

    /**
     * Reads missileVelocity from a charge rather than a module, so the value comes from loaded
     * charges. It is formatted as a speed.
     */
    val DEFENDER_MISSILE_VELOCITY: AppliedEffectSource = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties ->
            with(CommonEffectSources) {
                fit.anyAffectedChargeProperty(affectedProperties, Charge::missileVelocity)
            }
        },
        description = "defender missile velocity",
        valueFormatter = { value, withSign -> value.asSpeed(withSign = withSign) },
        missingItemsText = "No defender missiles fitted"
    )

    /**
     * Same charge-based lookup as the defender entry, but it reads the explosion radius and
     * formats the value as a distance.
     */
    val AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS: AppliedEffectSource =
        AppliedEffectSource.fromOptionalProperty(
            affectingItemProperty = { fit, affectedProperties ->
                with(CommonEffectSources) {
                    fit.anyAffectedChargeProperty(affectedProperties, Charge::missileExplosionRadius)
                }
            },
            description = "auto-targeting missile explosion radius",
            valueFormatter = { value, withSign -> value.asDistance(withSign = withSign) },
            missingItemsText = "No auto-targeting missiles fitted"
        )

    /**
     * Reads speedFactorBonus from modules with no extra module filter, so only the affected
     * properties decide which modules are used. The value is shown as a percentage with at most
     * one decimal place.
     */
    val PROPMOD_SPEED_FACTOR_BONUS: AppliedEffectSource = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties ->
            with(CommonEffectSources) {
                fit.anyAffectedModuleProperty(affectedProperties, Module::speedFactorBonus)
            }
        },
        description = "propulsion module speed factor",
        valueFormatter = { value, withSign -> value.asPercentageWithPrecisionAtMost(1, withSign) },
        missingItemsText = "No propulsion modules fitted"
    )

    /**
     * Uses the same afterburner skill filter as the capacitor entry below, so the duration and
     * capacitor effects are judged against the same set of modules.
     */
    val AFTERBURNER_DURATION: AppliedEffectSource = CommonEffectSources.filteredModuleDuration(
        name = "afterburner duration",
        noAffectedModulesMessage = "No afterburner fitted"
    ) { it.isSkillRequired(itemTypeIds.afterburnerSkill) }

    val AFTERBURNER_CAPACITOR_NEED: AppliedEffectSource = CommonEffectSources.filteredCapacitorNeed(
        name = "capacitor need of afterburners",
        noAffectedModulesMessage = "No afterburner fitted"
    ) { it.isSkillRequired(itemTypeIds.afterburnerSkill) }

    // salvaging
    val SALVAGER_CYCLE_DURATION: AppliedEffectSource = CommonEffectSources.filteredModuleDuration(
        name = "cycle time of salvagers",
        noAffectedModulesMessage = "No salvagers fitted"
    ) { isSalvager(it) }

    /**
     * The isDataMiner check is shared with the virus coherence entry below, so both data/relic
     * effects look at the same modules.
     */
    val DATA_AND_RELIC_ANALYZER_CYCLE_DURATION: AppliedEffectSource =
        CommonEffectSources.filteredModuleDuration(
            name = "cycle time of data/relic analyzers",
            noAffectedModulesMessage = "No data/relic analyzers fitted"
        ) { isDataMiner(it) }

    val DATA_AND_RELIC_ANALYZER_VIRUS_COHERENCE: AppliedEffectSource =
        CommonEffectSources.virusCoherence(
            description = "data/relic analyzer virus coherence",
            missingText = "No data/relic analyzers fitted"
        ) { isDataMiner(it) }

    // remote shield
    val SHIELD_EMISSION_CAPACITOR_NEED: AppliedEffectSource =
        CommonEffectSources.filteredCapacitorNeed(
            name = "capacitor need of remote shield boosters",
            noAffectedModulesMessage = "No remote shield boosters fitted"
        ) {
            // A module counts if it requires either of the two emission skills, which covers both
            // kinds of remote shield booster in one entry.
            it.isSkillRequired(itemTypeIds.shieldEmissionSystemsSkill) ||
                    it.isSkillRequired(itemTypeIds.capitalShieldEmissionSystemsSkill)
        }

    /**
     * Builds one command burst entry. The name fills in both texts; for example, "shield" gives
     * "shield burst effect strength & duration" and "No shield command bursts fitted". The
     * moduleFilter runs with EveData as its receiver.
     */
    private fun mindlinkBonus(
        name: String,
        moduleFilter: EveData.(ModuleType) -> Boolean
    ): AppliedEffectSource = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties ->
            with(CommonEffectSources) {
                // The value shown is the burst module's buffDuration, even though the description
                // names strength and duration together.
                fit.anyAffectedModuleProperty(affectedProperties, moduleFilter, Module::buffDuration)
            }
        },
        description = "$name burst effect strength & duration",
        valueFormatter = { value, withSign -> value.asPercentage(1, withSign) },
        missingItemsText = "No $name command bursts fitted"
    )

    /**
     * The four mindlink entries differ only in their label and in the burst-type predicate passed
     * to mindlinkBonus.
     */
    val MINDLINK_SHIELD_BONUS: AppliedEffectSource =
        mindlinkBonus("shield") { it.isShieldCommandBurst() }

    val MINDLINK_ARMOR_BONUS: AppliedEffectSource =
        mindlinkBonus("armor") { it.isArmorCommandBurst() }

    val MINDLINK_SKIRMISH_BONUS: AppliedEffectSource =
        mindlinkBonus("skirmish") { it.isSkirmishCommandBurst() }

    val MINDLINK_INFORMATION_BONUS: AppliedEffectSource =
        mindlinkBonus("information") { it.isInformationCommandBurst() }

    // rig drawback
    val RIG_DRAWBACK: AppliedEffectSource = AppliedEffectSource.fromOptionalProperty(
        affectingItemProperty = { fit, affectedProperties ->
            val attributes = IxlavikContext.eveData.attributes
            with(CommonEffectSources) {
                // Only rigs are considered. For a rig without the drawback attribute,
                // propertyOrNull gives null instead of a value. The attribute table is read from
                // IxlavikContext each time the lookup runs.
                fit.anyAffectedModuleProperty(affectedProperties, { it.isRig() }) { module -> module.propertyOrNull(attributes.rigDrawback) }
            }
        },
        description = "rig drawback",
        valueFormatter = { value, withSign -> value.asPercentageWithPrecisionAtMost(1, withSign) },
        missingItemsText = "No affected rigs fitted"
    )
}
