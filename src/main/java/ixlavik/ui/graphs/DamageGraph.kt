package ixlavik.ui.graphs

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import compose.widgets.DropdownField
import eve.data.asDamage
import eve.data.asDps
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import eve.data.types.ChargeType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.cycleTime
import ixlavik.ui.widgets.CheckboxedText
import kotlin.math.min
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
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
    val weapons = fit.weapons.mapNotNull { module ->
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
            else -> {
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
 * The fit's active turrets and missile launchers.
 */
private val Fit.weapons: List<Module>
    get() = modules.all.filter { (it.state >= Module.State.ACTIVE) && (engine.isTurret(it) || engine.isLauncher(it)) }

/**
 * A copy of the fit (its ship, skills, modules, drones, implants, boosters, subsystems, tactical mode and
 * environments) with [charge] loaded into the modules that can load it.
 */
private fun FittingEngine.ModificationScope.copyWithCharge(fit: Fit, charge: ChargeType): Fit =
    newFit(fit.ship.type, fit.skillLevels).also { copy ->
        for (module in fit.modules.all) {
            val copiedModule = fitModule(copy, module.type, module.slotIndex)
            setState(copiedModule, module.state)
            setCharge(copiedModule, if (module.type.canLoadCharge(charge)) charge else module.loadedCharge?.type)
        }
        for (group in fit.drones.all) setActive(copy.addDroneGroup(group.type, group.size), group.active)
        fit.implants.fitted.forEach { fitImplant(copy, it.type) }
        fit.boosters.fitted.forEach { fitBooster(copy, it.type) }
        fit.subsystemByKind?.values?.filterNotNull()?.forEach { setSubsystem(copy, it.type) }
        fit.tacticalMode?.let { setTacticalMode(copy, it.type) }
        fit.environments.forEach { copy.addEnvironment(it.type) }
    }

/**
 * A fit drawn with one of the charges its weapons can load, in a [copy] of it (or the fit itself, if they load none).
 */
private class ChargeVariant(val copy: Fit, override val name: String, override val color: Color) : GraphSource

/**
 * For [AmmoSelection.All], copies of the fits, one for each charge their weapons can load, made (silently, in the
 * fits' engine) anew when a fit changes and removed when they're no longer shown; a fit whose weapons load no charge
 * is drawn itself.
 */
@Composable
private fun rememberChargeVariants(fits: List<GraphFit>, ammoSelection: AmmoSelection): List<ChargeVariant> {
    val engine = IxlavikContext.fits.engine
    val version = engine.versionState.intValue
    var variants by remember { mutableStateOf(emptyList<ChargeVariant>()) }
    LaunchedEffect(fits.map { it.fit }, version, ammoSelection) {
        if (ammoSelection != AmmoSelection.All) {
            variants = emptyList()
            return@LaunchedEffect
        }
        val copies = engine.modify(silent = true) {
            fits.flatMap { graphFit ->
                val weapons = graphFit.fit.weapons
                engine.eveData.chargeTypes.filter { charge -> weapons.any { it.type.canLoadCharge(charge) } }.map { charge ->
                    copyWithCharge(graphFit.fit, charge) to "${graphFit.name} (${charge.name})"
                }.ifEmpty { listOf(graphFit.fit to graphFit.name) }
            }
        }
        variants = copies.mapIndexed { index, (copy, name) -> ChargeVariant(copy, name, GraphColors[index % GraphColors.size]) }
        try {
            awaitCancellation()
        } finally {
            withContext(NonCancellable) {
                engine.modify(silent = true) { copies.filter { (copy) -> fits.none { it.fit == copy } }.forEach { remove(it.first) } }
            }
        }
    }
    return variants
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
                modifier = Modifier.width(OptionWidth),
            )
            NumberField("Target signature radius (m)", settings.virtuaTargetSignatureRadius) { it > 0 }
            NumberField("Target velocity (m/s)", settings.virtualTargetMaxVelocity)
        }
    ) { modifier ->
        val chargeVariants = rememberChargeVariants(fits, settings.ammoSelection.value)
        val sources = if (settings.ammoSelection.value == AmmoSelection.All) chargeVariants.map { it to it.copy } else fits.map { it to it.fit }
        val effects = sources.map { (source, fit) ->
            source to damage(
                fit,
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
