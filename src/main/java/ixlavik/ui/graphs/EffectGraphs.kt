package ixlavik.ui.graphs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import compose.widgets.DropdownField
import compose.widgets.GraphLine
import eve.data.SensorType
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDistance
import eve.data.asHitpointsPerSecond
import eve.data.asSensorStrength
import eve.data.fractionAsPercentageWithPrecisionAtMost
import eve.data.toString
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.items.EveItem
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.perSecond
import ixlavik.fitting.jamChance
import ixlavik.fitting.stackingPenalty
import ixlavik.ui.widgets.CheckboxedText
import kotlin.math.abs
import kotlin.math.pow

/**
 * The fraction of an effect's strength that applies at [distance] from an item with [optimal] and [falloff] ranges:
 * all of it up to the optimal range, half of it at optimal + falloff, and nearly none beyond optimal + 3 falloff.
 */
internal fun effectAtRange(distance: Double, optimal: Double, falloff: Double): Double = when {
    distance <= optimal -> 1.0
    falloff <= 0 -> 0.0
    else -> 0.5.pow(((distance - optimal) / falloff).pow(2))
}

/**
 * An effect an item of a fit projects on its target: its [strength] up to [optimal] range, fading over [falloff].
 */
internal class ProjectedEffect(val strength: Double, val optimal: Double, val falloff: Double) {
    fun strengthAt(distance: Double) = strength * effectAtRange(distance, optimal, falloff)
}

/**
 * The effects using [attribute] that the fit's active modules project (the offensive or the assistive ones), and,
 * if [includeDrones], those of its active drones, each drone at full strength within the fit's drone control range.
 * The strengths are per second if [perSecond].
 */
internal fun Fit.effectsOnTarget(attribute: String, offensive: Boolean, includeDrones: Boolean, perSecond: Boolean = false): List<ProjectedEffect> {
    val attributes = engine.eveData.attributes
    fun EveItem<*>.strength() = if (perSecond) perSecond(attribute) else propertyOrNull(attribute)?.doubleValue
    val moduleEffects = modules.all.filter { it.state >= Module.State.ACTIVE }.mapNotNull { module ->
        val effect = module.effects.firstOrNull { it.isProjected && (it.isOffensive == offensive) } ?: return@mapNotNull null
        val strength = module.strength() ?: return@mapNotNull null
        fun range(attributeId: Int?) = attributeId?.let { module.property(attributes[it]).doubleValue } ?: 0.0
        ProjectedEffect(strength, range(effect.rangeAttributeId), range(effect.falloffAttributeId))
    }
    if (!includeDrones) return moduleEffects
    return moduleEffects + drones.all.filter { it.active }.flatMap { group ->
        val strength = group.strength() ?: return@flatMap emptyList()
        List(group.size) { ProjectedEffect(strength, drones.controlRange.doubleValue, 0.0) }
    }
}

/**
 * What a fit's effects do to a target at each distance ([valueAt]); [effects] tell how far the effects reach.
 */
internal class DistanceEffect(val effects: List<ProjectedEffect>, val valueAt: (Double) -> Double) {
    val reach: Double
        get() = effects.maxOfOrNull { it.optimal + 2 * it.falloff } ?: 0.0
}

/**
 * The factor by which percent bonuses (such as -50 for a halving) multiply a value, each weaker one with a
 * greater stacking penalty.
 */
private fun stackedFactor(percentBonuses: List<Double>): Double =
    percentBonuses.sortedByDescending { abs(it) }.foldIndexed(1.0) { n, factor, bonus -> factor * (1 + bonus / 100 * stackingPenalty(n)) }

/**
 * The HP per second the fit's remote shield, armor and hull repairers (and its repair drones, if [includeRepairBots])
 * repair.
 */
internal fun remoteRepairs(fit: Fit, includeRepairBots: Boolean): DistanceEffect {
    val effects = listOf("shieldBonus", "armorDamageAmount", "structureDamageAmount").flatMap {
        fit.effectsOnTarget(it, offensive = false, includeDrones = includeRepairBots, perSecond = true)
    }
    return DistanceEffect(effects) { distance -> effects.sumOf { it.strengthAt(distance) } }
}

/**
 * The capacitor energy per second the fit's energy neutralizers (and nosferatus and drones, if included) drain.
 */
internal fun energyNeutralization(fit: Fit, includeNosferatus: Boolean, includeDrones: Boolean): DistanceEffect {
    val effects = fit.effectsOnTarget("energyNeutralizerAmount", offensive = true, includeDrones, perSecond = true) +
            (if (includeNosferatus) fit.effectsOnTarget("powerTransferAmount", offensive = true, includeDrones = false, perSecond = true) else emptyList())
    return DistanceEffect(effects) { distance -> effects.sumOf { it.strengthAt(distance) } }
}

/**
 * The chance that the fit's ECM (and ECM drones, if [includeDrones]) jams a target with sensors of [sensorType] and
 * [sensorStrength] or, unless [chanceToJam], their total strength against it.
 */
internal fun ecmEffectiveness(fit: Fit, includeDrones: Boolean, chanceToJam: Boolean, sensorType: SensorType, sensorStrength: Double): DistanceEffect {
    val effects = fit.effectsOnTarget("scan${sensorType.displayName}StrengthBonus", offensive = true, includeDrones)
    return DistanceEffect(effects) { distance ->
        val strengths = effects.map { it.strengthAt(distance) }
        if (chanceToJam) jamChance(strengths, sensorStrength) else strengths.sum()
    }
}

/**
 * The fraction by which the fit's effects using the percent bonus [attribute] (and those of its drones, if
 * [includeDrones]) change the target's value, e.g. 0.6 for a 60% slower target.
 */
private fun percentChange(fit: Fit, attribute: String, includeDrones: Boolean): DistanceEffect {
    val effects = fit.effectsOnTarget(attribute, offensive = true, includeDrones)
    return DistanceEffect(effects) { distance -> abs(stackedFactor(effects.map { it.strengthAt(distance) }) - 1) }
}

/**
 * The fraction by which the fit's guidance disruptors reduce the range (velocity times flight time) of the target's
 * missiles.
 */
internal fun missileRangeDisruption(fit: Fit): DistanceEffect {
    val velocity = fit.effectsOnTarget("missileVelocityBonus", offensive = true, includeDrones = false)
    val flightTime = fit.effectsOnTarget("explosionDelayBonus", offensive = true, includeDrones = false)
    return DistanceEffect(velocity + flightTime) { distance ->
        1 - stackedFactor(velocity.map { it.strengthAt(distance) }) * stackedFactor(flightTime.map { it.strengthAt(distance) })
    }
}

private val percentage = { value: Double -> value.fractionAsPercentageWithPrecisionAtMost(1) }

/**
 * A graph pane of what the fits do to a target by its distance from them, given by [effectOf], with [options].
 */
@Composable
private fun DistanceGraphPane(
    initialFitHandle: FitHandle?,
    yFormatter: (Double) -> String = percentage,
    options: (@Composable ColumnScope.() -> Unit)? = null,
    effectOf: (Fit) -> DistanceEffect,
) {
    FitsGraphPane(initialFitHandle, options) { fits, modifier ->
        val effects = fits.map { it to effectOf(it.fit) }
        DistanceGraph(modifier, effects.maxOfOrNull { it.second.reach } ?: 0.0, yFormatter, effects.map { (fit, effect) -> sourceLine(fit, effect.valueAt) })
    }
}

/**
 * The graph of [lines] by distance, up to a little beyond [reach].
 */
@Composable
internal fun DistanceGraph(modifier: Modifier, reach: Double, yFormatter: (Double) -> String, lines: List<GraphLine>) {
    val maxDistance = if (reach > 0) reach * 1.1 else 50_000.0
    BasicGraph(modifier, 0.0..maxDistance, 0.0..lines.highestValue(maxDistance) * 1.1, { it.asDistance() }, yFormatter, lines)
}

private val graphSettings
    get() = IxlavikContext.settings.graphs

@Composable
fun RemoteRepairsGraphPane(initialFitHandle: FitHandle?) {
    val includeRepairBots = graphSettings.includeRepairBots
    DistanceGraphPane(initialFitHandle, { it.asHitpointsPerSecond() }, { CheckboxedText("Include repair drones", includeRepairBots) }) {
        remoteRepairs(it, includeRepairBots.value)
    }
}

@Composable
fun EnergyNeutralizationGraphPane(initialFitHandle: FitHandle?) {
    val settings = graphSettings.neutralization
    DistanceGraphPane(
        initialFitHandle,
        { asCapacitorEnergyPerSecond(it) },
        {
            CheckboxedText("Include nosferatus", settings.includeNosferatus)
            CheckboxedText("Include drones", settings.includeDrones)
        }
    ) {
        energyNeutralization(it, settings.includeNosferatus.value, settings.includeDrones.value)
    }
}

@Composable
fun EcmEffectivenessGraphPane(initialFitHandle: FitHandle?) {
    val settings = graphSettings.ecm
    val chanceToJam = settings.showChanceToJam.value
    DistanceGraphPane(
        initialFitHandle,
        if (chanceToJam) percentage else { it -> it.asSensorStrength() },
        {
            CheckboxedText("Include ECM drones", settings.includeDrones)
            CheckboxedText("Show chance to jam", settings.showChanceToJam)
            DropdownField(
                items = SensorType.entries,
                selectedItem = settings.virtualTargetSensorType.value,
                onItemSelected = { _, type -> settings.virtualTargetSensorType.value = type },
                itemToString = { "Target sensors: ${it.displayName}" },
                modifier = Modifier.width(OptionWidth),
            )
            NumberField("Target sensor strength", settings.virtualTargetSensorStrength) { it > 0 }
        }
    ) {
        ecmEffectiveness(it, settings.includeDrones.value, chanceToJam, settings.virtualTargetSensorType.value, settings.virtualTargetSensorStrength.value)
    }
}

/** The fraction by which the fit's stasis webifiers slow the target. */
internal fun webification(fit: Fit, includeDrones: Boolean) = percentChange(fit, "speedFactor", includeDrones)

/** The fraction by which the fit's sensor dampeners reduce the target's targeting range. */
internal fun targetingRangeDampening(fit: Fit, includeDrones: Boolean) = percentChange(fit, "maxTargetRangeBonus", includeDrones)

/** The fraction by which the fit's sensor dampeners reduce the target's scan resolution. */
internal fun scanResolutionDampening(fit: Fit, includeDrones: Boolean) = percentChange(fit, "scanResolutionBonus", includeDrones)

/** The fraction by which the fit's tracking disruptors reduce the optimal range of the target's turrets. */
internal fun turretRangeDisruption(fit: Fit, includeDrones: Boolean) = percentChange(fit, "maxRangeBonus", includeDrones)

/** The fraction by which the fit's target painters enlarge the target's signature radius. */
internal fun targetPainting(fit: Fit, includeDrones: Boolean) = percentChange(fit, "signatureRadiusBonus", includeDrones)

@Composable
private fun PercentChangeGraphPane(
    initialFitHandle: FitHandle?,
    includeDronesText: String,
    includeDrones: MutableState<Boolean>,
    effectOf: (Fit, Boolean) -> DistanceEffect,
) {
    DistanceGraphPane(initialFitHandle, options = { CheckboxedText(includeDronesText, includeDrones) }) {
        effectOf(it, includeDrones.value)
    }
}

@Composable
fun WebificationGraphPane(initialFitHandle: FitHandle?) =
    PercentChangeGraphPane(initialFitHandle, "Include web drones", graphSettings.includeWebDrones, ::webification)

@Composable
fun TargetingRangeDampeningGraphPane(initialFitHandle: FitHandle?) =
    PercentChangeGraphPane(initialFitHandle, "Include dampening drones", graphSettings.includeTargetingRangeDampeningDrones, ::targetingRangeDampening)

@Composable
fun ScanResolutionDampeningGraphPane(initialFitHandle: FitHandle?) =
    PercentChangeGraphPane(initialFitHandle, "Include dampening drones", graphSettings.includeScanResolutionDampeningDrones, ::scanResolutionDampening)

@Composable
fun TurretRangeDisruptionGraphPane(initialFitHandle: FitHandle?) =
    PercentChangeGraphPane(initialFitHandle, "Include disruption drones", graphSettings.includeTurretRangeDisruptingDrones, ::turretRangeDisruption)

@Composable
fun TargetPaintingGraphPane(initialFitHandle: FitHandle?) =
    PercentChangeGraphPane(initialFitHandle, "Include target painting drones", graphSettings.includeTargetPaintingDrones, ::targetPainting)

@Composable
fun MissileRangeDisruptionGraphPane(initialFitHandle: FitHandle?) =
    DistanceGraphPane(initialFitHandle) { missileRangeDisruption(it) }

/**
 * The graph of an effect whose strength and ranges the user sets, by distance.
 */
@Composable
fun GenericEffectGraphPane() {
    val settings = graphSettings.genericEffect
    val effect = ProjectedEffect(settings.effectStrength.value, settings.optimalRange.value, settings.falloffRange.value)
    val source = object : GraphSource {
        override val name = "Effect"
        override val color = GraphColors.first()
    }
    GraphPane(
        sources = {
            NumberField("Effect strength", settings.effectStrength)
            NumberField("Optimal range (m)", settings.optimalRange)
            NumberField("Falloff range (m)", settings.falloffRange)
        }
    ) { modifier ->
        DistanceGraph(modifier, effect.optimal + 2 * effect.falloff, { it.toString(false) }, listOf(sourceLine(source, effect::strengthAt)))
    }
}
