/*
 * Builds the effect lines the fit editor shows for modules, drones, boosters, implants, subsystems
 * and items of other fits. Each public function pairs an item info (the item plus the effects its
 * fit applies from it) with a fixed list of effect sources and passes both to displayedEffects.
 * That function asks every source for condensed and full text and keeps a line only when a
 * non-blank value comes back. The source lists are built lazily, some by reflecting over catalog
 * objects and some listed by hand. Subsystem slot and hardpoint lines are read straight from the
 * subsystem type's attributes.
 */
package ixlavik.ui.fiteditor.effects

import androidx.compose.runtime.Composable
import eve.data.asCapacitorEnergy
import eve.data.asDamage
import eve.data.asDps
import eve.data.asHitPoints
import eve.data.asIntNumber
import eve.data.asMinedAndWastedAmounts
import eve.data.types.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.EveItem
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem

/**
 * A line of an item's effects as the fit editor shows it: condensed in the item's row, in full in
 * the row's tooltip.
 */
class DisplayedEffect(val description: String, val condensedText: String, val fullText: String)

/**
 * The effect sources of a catalog object: its properties that are sources, in declaration order.
 */
private fun <I> sourcesIn(vararg catalogs: Any): List<DisplayedEffectSource<I>> = catalogs.flatMap { catalog ->
    catalog.javaClass.declaredFields.mapNotNull { field ->
        field.isAccessible = true
        // Kotlin keeps object properties in private fields, so isAccessible is needed to read
        // them; an object's static INSTANCE field is also returned, but it holds the catalog
        // itself and the safe cast drops it. The cast to the type argument is unchecked because of
        // erasure.
        @Suppress("UNCHECKED_CAST")
        field.get(catalog) as? DisplayedEffectSource<I>
    }
}

/**
 * The lines of the effects items apply to the fit's properties.
 */
private val AppliedEffectSources by lazy {
    // Only the GenericDisplayedEffectSource entries of the three catalogs are kept.
    sourcesIn<AffectingItemInfo<*>>(CommonEffectSources, ImplantEffectSources, BoosterEffectSources)
        .filterIsInstance<GenericDisplayedEffectSource>()
}

/**
 * The lines of a module's own values.
 */
internal object ModuleEffectSources {
    /**
     * A getter rather than a stored value, so it reads the current eve data on each use and has no
     * backing field for sourcesIn to pick up.
     */
    private val attributes get() = IxlavikContext.eveData.attributes

    /**
     * The lambda yields null when the module lacks the attribute, which drops the line.
     * SummedDouble combines the values of a group of modules.
     */
    val ENERGY_NEUTRALIZED = ModulePropertyEffectSource.fromProperty(
        { module -> module.propertyOrNull(attributes["energyNeutralizerAmount"]) },
        description = "energy neutralized per activation",
        multiModuleValue = MultiModuleValueFunctions.SummedDouble,
    ) { value: Double -> value.asCapacitorEnergy() }

    val SHIELD_BOOSTED = ModulePropertyEffectSource.fromProperty(
        { module -> module.propertyOrNull(attributes["shieldBonus"]) },
        description = "shield HP boosted per activation",
        multiModuleValue = MultiModuleValueFunctions.SummedDouble,
    ) { value: Double -> value.asHitPoints() }

    val ARMOR_REPAIRED = ModulePropertyEffectSource.fromProperty(
        { module -> module.propertyOrNull(attributes["armorDamageAmount"]) },
        description = "armor HP repaired per activation",
        multiModuleValue = MultiModuleValueFunctions.SummedDouble,
    ) { value: Double -> value.asHitPoints() }

    /**
     * speedBoostFactor only decides whether the module has the effect; the value shown is
     * module.speedFactor, and grouped modules don't add up.
     */
    val SPEED_BOOST = ModulePropertyEffectSource.fromProperty(
        { module -> module.propertyOrNull(attributes["speedBoostFactor"])?.let { module.speedFactor } },
        description = "max. velocity bonus",
        multiModuleValue = MultiModuleValueFunctions.NonCumulative(),
    ) { value: Double, isCondensed -> value.asStandardPercentage(isCondensed) }

    val WARP_SCRAMBLE_STRENGTH = ModulePropertyEffectSource.fromProperty(
        { module -> module.propertyOrNull(attributes["warpScrambleStrength"]) },
        description = "warp scramble strength",
        multiModuleValue = MultiModuleValueFunctions.SummedDouble,
    ) { value: Double -> value.asIntNumber() }

    /**
     * Reads the module's computed DPS instead of an attribute, so modules without damage give null
     * and no line.
     */
    val DPS = ModulePropertyEffectSource(
        { _, module -> module.dps },
        description = "damage per second",
        multiModuleValue = MultiModuleValueFunctions.SummedDouble,
    ) { value: Double, isCondensed -> value.asDps(withUnits = !isCondensed) }

    /**
     * Modules without a volley pattern give null and no line.
     */
    val VOLLEY = ModulePropertyEffectSource(
        { _, module -> module.volleyPattern?.totalDamage },
        description = "volley damage",
        multiModuleValue = MultiModuleValueFunctions.SummedDouble,
    ) { value: Double, isCondensed -> value.asDamage(withUnits = !isCondensed) }

    /**
     * The value is the module's mining info, combined across a group with a mining-specific sum.
     */
    val MINING = ModulePropertyEffectSource(
        { _, module -> module.miningInfo },
        description = "mining yield",
        multiModuleValue = MultiModuleValueFunctions.SummedMiningInfo,
    ) { value -> value.asMinedAndWastedAmounts() }

    /**
     * Reads the loaded charge's property rather than the module's, and sets no multi-module
     * function.
     */
    val CAPACITOR_BOOSTED = ChargePropertyEffectSource.fromProperty(
        { charge -> charge.propertyOrNull(attributes["capacitorBonus"]) },
        description = "capacitor boosted per activation",
    ) { value: Double -> value.asCapacitorEnergy() }

    /**
     * Each buff is paired with a flag that WarfareBuffEffectsSource reads. The pairs are listed in
     * the order they are given to the source.
     */
    val WARFARE_BUFFS = WarfareBuffEffectsSource("command burst strength") { buffs ->
        listOf(
            buffs.shieldResonanceBonus to true,
            buffs.shieldHitpointsBonus to false,
            buffs.armorResonanceBonus to true,
            buffs.armorHitpointsBonus to false,
            buffs.scanResolutionBonus to false,
            buffs.signatureRadiusBonus to true,
        )
    }
}

/**
 * Module lines come before applied-effect lines. Because distinctBy keeps the first match, a
 * module line wins over an applied line with the same description and full text.
 */
private val ModuleSources by lazy { sourcesIn<ModuleInfo>(ModuleEffectSources) + AppliedEffectSources }

/**
 * Listed by hand, so this order is the display order.
 */
private val DroneSources by lazy {
    with(DroneProperties) {
        listOf(
            DPS, VOLLEY, SIGNATURE_RADIUS_BONUS, SPEED_FACTOR_BONUS, TARGETING_RANGE_BONUS, SCAN_RESOLUTION_BONUS,
            OPTIMAL_RANGE_BONUS, FALLOFF_BONUS, TRACKING_SPEED_BONUS, ENERGY_NEUTRALIZED_PER_SECOND, SHIELD_HP_BOOST_RATE,
            ARMOR_HP_REPAIR_RATE, STRUCTURE_HP_REPAIR_RATE, MINING_INFO, MINING_RESIDUE, ECM_STRENGTH,
        )
    }
}

/**
 * Drones of another fit show projected and EHP rates and jam chance in place of DPS, volley,
 * mining and ECM strength.
 */
private val RemoteDroneSources by lazy {
    with(DroneProperties) {
        listOf(
            SIGNATURE_RADIUS_BONUS, SPEED_FACTOR_BONUS, TARGETING_RANGE_BONUS, SCAN_RESOLUTION_BONUS, OPTIMAL_RANGE_BONUS,
            FALLOFF_BONUS, TRACKING_SPEED_BONUS, PROJECTED_ENERGY_NEUTRALIZED_PER_SECOND, SHIELD_EHP_BOOST_RATE,
            ARMOR_EHP_REPAIR_RATE, STRUCTURE_EHP_REPAIR_RATE, JAM_CHANCE,
        )
    }
}

/**
 * Booster duration and side-effect chance come first, then the applied effects.
 */
private val BoosterSources by lazy { listOf(BoosterEffectSources.DURATION, BoosterEffectSources.SIDE_EFFECT_CHANCE) + AppliedEffectSources }

/**
 * The lines of [sources] that have a value for the item [info] describes.
 */
private fun <I> displayedEffects(fit: Fit, info: I, sources: List<DisplayedEffectSource<I>>): List<DisplayedEffect> =
    sources.mapNotNull { source ->
        val condensed = source.valueOrMissingText(fit, info, true) as? Value ?: return@mapNotNull null
        // A source can give a Value with blank text; such lines are left out like missing ones.
        if (condensed.text.isBlank()) return@mapNotNull null
        // The full text is asked for separately. If it is missing, the condensed text is used for
        // both.
        DisplayedEffect(source.description, condensed.text, source.valueOrMissingText(fit, info, false)?.text ?: condensed.text)
    }.distinctBy { it.description to it.fullText }

/**
 * The effects [item] applies to its fit's properties.
 */
private fun appliedEffectsInfo(item: EveItem<*>) = AffectingItemInfo(item, item.fit.appliedEffects(item))

/**
 * The lines of the effects of the group of [moduleCount] modules (null for one) of [module].
 */
@Composable
fun rememberDisplayedModuleEffects(module: Module, moduleCount: Int?): List<DisplayedEffect> =
    displayedEffects(module.fit, ModuleInfo(module, moduleCount, module.fit.appliedEffects(module)), ModuleSources)

/**
 * The drone group is given an empty map of applied effects.
 */
@Composable
fun rememberDisplayedDroneEffects(droneGroup: DroneGroup): List<DisplayedEffect> =
    displayedEffects(droneGroup.fit, AffectingItemInfo(droneGroup, emptyMap()), DroneSources)

@Composable
fun rememberDisplayedBoosterEffects(booster: Booster): List<DisplayedEffect> =
    displayedEffects(booster.fit, AffectingItemInfo(booster, booster.fit.appliedEffects(booster)), BoosterSources)

/**
 * Implants and subsystems show only the effects they apply to the fit.
 */
@Composable
fun rememberDisplayedImplantEffects(implant: Implant): List<DisplayedEffect> =
    rememberDisplayedAppliedEffects(implant)

@Composable
fun rememberDisplayedSubsystemEffects(subsystem: Subsystem): List<DisplayedEffect> =
    rememberDisplayedAppliedEffects(subsystem)

/**
 * The lines of the effects [item] (an implant, subsystem, tactical mode, environment...) applies
 * to its fit's properties.
 */
@Composable
fun rememberDisplayedAppliedEffects(item: EveItem<*>): List<DisplayedEffect> =
    displayedEffects(item.fit, appliedEffectsInfo(item), AppliedEffectSources)

/**
 * The lines of the effects of [item] (a module or drones of another fit) projected on [fit].
 */
@Composable
fun rememberDisplayedRemoteEffects(fit: Fit, item: EveItem<*>): List<DisplayedEffect> =
    if (item is DroneGroup)
        /**
         * The applied effects come from the target fit, not from the item's own fit.
         */
        displayedEffects(fit, AffectingItemInfo(item, fit.appliedEffects(item)), RemoteDroneSources)
    else
        displayedEffects(fit, AffectingItemInfo(item, fit.appliedEffects(item)), AppliedEffectSources)

/**
 * Each triple holds the attribute name, the tooltip description and the suffix of the condensed
 * text.
 */
private val SubsystemFitResources = listOf(
    Triple("hiSlotModifier", "high slots", "H"),
    Triple("medSlotModifier", "medium slots", "M"),
    Triple("lowSlotModifier", "low slots", "L"),
    Triple("turretHardPointModifier", "turret hardpoints", "turrets"),
    Triple("launcherHardPointModifier", "launcher hardpoints", "launchers"),
)

/**
 * The slots and hardpoints the subsystem adds to its ship.
 */
fun SubsystemType.displayedSubsystemFitResources(): List<DisplayedEffect> {
    val attributes = IxlavikContext.eveData.attributes
    // A missing attribute, or an amount of 0.0, adds no line.
    return SubsystemFitResources.mapNotNull { (attributeName, description, shortDescription) ->
        val amount = attributeValueOrNull(attributes[attributeName])?.takeIf { it != 0.0 } ?: return@mapNotNull null
        // For lowSlotModifier at -1, the full text is the signed number alone, and the condensed
        // text is that number followed by " L".
        val text = amount.asIntNumber(withSign = true)
        DisplayedEffect(description, "$text $shortDescription", text)
    }
}
