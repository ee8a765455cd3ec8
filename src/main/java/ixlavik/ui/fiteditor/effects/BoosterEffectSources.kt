package ixlavik.ui.fiteditor.effects

import eve.data.millisAsTime
import eve.data.typeid.isMiningModule
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.Module

internal object BoosterEffectSources {
    val STABILIZED_CLOAK_DURATION = AppliedEffectSource.fromOptionalProperty({ fit, affectedProperties ->
        CommonEffectSources.anyAffectedModuleProperty(fit, affectedProperties, Module::stabilizeCloakDuration)
    }, isInvertedProperty = false, description = "stable cloak duration", absoluteValue = { value, _ ->
        (1_000 * value).millisAsTime()
    }, missingText = "No cloaking device fitted")

    val MISSILE_DAMAGE = CommonEffectSources.missileDamage(
            description = "missile damage", missingText = "No missiles fitted")

    val MINING_MODULE_DURATION = CommonEffectSources.filteredModuleDuration(
            description = "duration of mining modules", isInvertedProperty = false,
            missingText = "No mining modules fitted") {
        isMiningModule(it)
    }

    val MINING_MODULE_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
            description = "capacitor need of mining modules",
            missingText = "No mining modules fitted",
            condition = { isMiningModule(it) }
    )

    /**
     * Reads the booster's own duration rather than an effect on the fit, and passes it to
     * millisAsTime unscaled.
     */
    val DURATION = BoosterPropertyEffectSource(Booster::duration, description = "duration",
            formatValue = { it.millisAsTime() })

    val SIDE_EFFECT_CHANCE = BoosterPropertyEffectSource(
            Booster::sideEffectChance, description = "chance of side effect", formatValue = { value, isCondensedDesc ->
        fractionText(value, isCondensedDesc, false)
    })
}
