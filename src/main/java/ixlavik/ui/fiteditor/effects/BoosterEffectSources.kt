/*
 * Holds shared, ready-made effect sources for booster effects. Some read effects applied to the
 * fit's modules, and the last two read an attribute of the booster itself.
 */
package ixlavik.ui.fiteditor.effects

import eve.data.millisAsTime
import eve.data.typeid.isMiningModule
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.Module

internal object BoosterEffectSources {
    /**
     * Looks for the stabilizeCloakDuration property of any affected module. The value is
     * multiplied by 1,000 before millisAsTime, so a value of 30 is formatted as 30,000
     * milliseconds.
     */
    val STABILIZED_CLOAK_DURATION = AppliedEffectSource.fromOptionalProperty({ fit, affectedProperties ->
        with(CommonEffectSources) { fit.anyAffectedModuleProperty(affectedProperties, Module::stabilizeCloakDuration) }
    }, isInvertedProperty = false, description = "stable cloak duration", valueFormatter = { value, _ ->
        (1_000 * value).millisAsTime()
    }, missingItemsText = "No cloaking device fitted")

    val MISSILE_DAMAGE = CommonEffectSources.missileDamage(
            name = "missile damage", noAffectedModulesMessage = "No missiles fitted")

    /**
     * Only modules that pass the trailing filter are counted, so fits without mining modules get
     * the "No mining modules fitted" text.
     */
    val MINING_MODULE_DURATION = CommonEffectSources.filteredModuleDuration(
            name = "duration of mining modules", isInvertedProperty = false,
            noAffectedModulesMessage = "No mining modules fitted") {
        isMiningModule(it)
    }

    val MINING_MODULE_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
            name = "capacitor need of mining modules",
            noAffectedModulesMessage = "No mining modules fitted",
            filter = { isMiningModule(it) }
    )

    /**
     * Unlike the cloak duration, this value goes to millisAsTime without being scaled.
     */
    val DURATION = BoosterPropertyEffectSource(Booster::duration, description = "duration",
            formatValue = { it.millisAsTime() })

    /**
     * The second argument to fractionText is always false for this source, and only the condensed
     * flag changes the output.
     */
    val SIDE_EFFECT_CHANCE = BoosterPropertyEffectSource(
            Booster::sideEffectChance, description = "chance of side effect", formatValue = { value, isCondensedDesc ->
        value.fractionText(isCondensedDesc, false)
    })
}
