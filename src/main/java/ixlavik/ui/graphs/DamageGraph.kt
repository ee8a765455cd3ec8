package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import compose.widgets.DropdownField
import eve.data.asDamage
import eve.data.asDps
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.cycleTime
import ixlavik.ui.widgets.CheckboxedText
import kotlin.math.min
import kotlin.math.pow

/**
 * The expected damage of a turret's shot, as a fraction of its base damage, at [chanceToHit]: a hit deals 0.5 to
 * 1.49 times the base damage, evenly spread; with [wreckingShots], the luckiest 1% of shots deal 3 times it.
 */
internal fun turretDamageFactor(chanceToHit: Double, wreckingShots: Boolean): Double {
    val wrecking = if (wreckingShots) min(chanceToHit, 0.01) else 0.0
    fun regularHits(upTo: Double) = upTo * upTo / 2 + 0.49 * upTo
    return 3 * wrecking + regularHits(chanceToHit) - regularHits(wrecking)
}

/**
 * The chance of a turret with [optimal], [falloff] and [trackingSpeed] to hit a target of [signatureRadius] moving
 * across its line of fire at [velocity], [distance] away.
 */
internal fun turretChanceToHit(
    distance: Double,
    optimal: Double,
    falloff: Double,
    trackingSpeed: Double,
    signatureRadius: Double,
    velocity: Double,
): Double {
    val angularVelocity = if (velocity == 0.0) 0.0 else velocity / distance
    val trackingTerm = angularVelocity * 40_000 / (trackingSpeed * signatureRadius)
    val rangeTerm = if (distance <= optimal) 0.0 else (distance - optimal) / falloff
    return 0.5.pow(trackingTerm * trackingTerm + rangeTerm * rangeTerm)
}

/**
 * The fraction of a missile's damage that a target of [signatureRadius] moving at [velocity] takes from an explosion
 * of [explosionRadius], [explosionVelocity] and [damageReductionFactor].
 */
internal fun missileDamageFactor(
    signatureRadius: Double,
    velocity: Double,
    explosionRadius: Double,
    explosionVelocity: Double,
    damageReductionFactor: Double,
): Double {
    val radiusFactor = signatureRadius / explosionRadius
    val velocityFactor = if (velocity == 0.0) 1.0 else (radiusFactor * explosionVelocity / velocity).pow(damageReductionFactor)
    return minOf(1.0, radiusFactor, velocityFactor)
}

/**
 * The damage per second (or, with [showVolley], of one volley) that the fit's active turrets and missile launchers
 * (and its active drones, if [includeDrones], which fly to the target within the drone control range) deal to a
 * target of [targetSignatureRadius] moving at [targetVelocity] across their line of fire.
 */
internal fun damage(
    fit: Fit,
    showVolley: Boolean,
    includeDrones: Boolean,
    wreckingShots: Boolean,
    targetSignatureRadius: Double,
    targetVelocity: Double,
): DistanceEffect {
    // The damage of each weapon (a volley, or per second), its reach and its fraction of the damage by distance
    val weapons = fit.modules.all.filter { it.state >= Module.State.ACTIVE }.mapNotNull { module ->
        val volley = module.volleyPattern?.totalDamage ?: return@mapNotNull null
        val damage = if (showVolley) volley else volley * 1000 / (module.cycleTime ?: return@mapNotNull null)
        when {
            fit.engine.isTurret(module) -> {
                val optimal = module.optimalRange.doubleValue
                val falloff = module.falloffRange.doubleValue
                val tracking = module.trackingSpeed.doubleValue
                ProjectedEffect(damage, optimal, falloff) to { distance: Double ->
                    val chanceToHit = turretChanceToHit(distance, optimal, falloff, tracking, targetSignatureRadius, targetVelocity)
                    turretDamageFactor(chanceToHit, wreckingShots)
                }
            }
            fit.engine.isLauncher(module) -> {
                val charge = module.loadedCharge ?: return@mapNotNull null
                val range = charge.missileVelocity.doubleValue * charge.missileFlightTime.doubleValue / 1000
                val factor = missileDamageFactor(
                    targetSignatureRadius,
                    targetVelocity,
                    charge.explosionRadius.doubleValue,
                    charge.explosionVelocity.doubleValue,
                    charge.property(fit.engine.eveData.attributes["aoeDamageReductionFactor"]).doubleValue
                )
                ProjectedEffect(damage, range, 0.0) to { distance: Double -> if (distance <= range) factor else 0.0 }
            }
            else -> null
        }
    }
    val drones = if (!includeDrones) emptyList() else fit.drones.all.filter { it.active }.mapNotNull { group ->
        val volley = group.totalVolleyDamage ?: return@mapNotNull null
        val damage = if (showVolley) volley else group.totalDps ?: return@mapNotNull null
        val controlRange = fit.drones.controlRange.doubleValue
        ProjectedEffect(damage, controlRange, 0.0) to { distance: Double -> if (distance <= controlRange) 1.0 else 0.0 }
    }
    val all = weapons + drones
    return DistanceEffect(all.map { it.first }) { distance -> all.sumOf { (weapon, factorAt) -> weapon.strength * factorAt(distance) } }
}

/**
 * The graph of the damage the fits (starting with [initialFitHandles]) deal to a target whose signature radius and
 * velocity the user sets, by its distance.
 */
@Composable
fun DamageGraphPane(initialFitHandle: FitHandle?, initialFitHandles: List<FitHandle> = listOfNotNull(initialFitHandle)) {
    val settings = IxlavikContext.settings.graphs.damage
    val handles = rememberGraphFits(initialFitHandles)
    val fits = graphFits(handles)
    val showVolley = settings.showVolley.value
    GraphPane(
        sources = { GraphSourcesList(fits, handles, title = "Attackers") },
        options = {
            CheckboxedText("Show volley damage", settings.showVolley)
            CheckboxedText("Include drones", settings.includeDrones)
            CheckboxedText("Include wrecking shots", settings.includeWreckingShots)
            DropdownField(
                items = AmmoSelection.entries,
                selectedItem = settings.ammoSelection.value,
                onItemSelected = { _, selection -> settings.ammoSelection.value = selection },
                itemToString = { if (it == AmmoSelection.Loaded) "Loaded charges" else "All charges" },
            )
            NumberField("Target signature radius (m)", settings.virtuaTargetSignatureRadius) { it > 0 }
            NumberField("Target velocity (m/s)", settings.virtualTargetMaxVelocity)
        }
    ) { modifier ->
        val effects = fits.map {
            it to damage(
                it.fit,
                showVolley,
                settings.includeDrones.value,
                settings.includeWreckingShots.value,
                settings.virtuaTargetSignatureRadius.value,
                settings.virtualTargetMaxVelocity.value
            )
        }
        DistanceGraph(
            modifier,
            effects.maxOfOrNull { it.second.reach } ?: 0.0,
            if (showVolley) { it -> it.asDamage() } else { it -> it.asDps() },
            effects.map { (fit, effect) -> sourceLine(fit, effect.valueAt) }
        )
    }
}
