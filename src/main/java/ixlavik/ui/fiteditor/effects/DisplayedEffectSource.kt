package ixlavik.ui.fiteditor.effects

import eve.data.AttributeModifier.Operation
import eve.data.Attributes
import eve.data.Attribute
import eve.data.MiningInfo
import eve.data.asPercentageWithPrecisionAtMost
import eve.data.fractionAsPercentageWithPrecisionAtMost
import ixlavik.IxlavikContext
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode
import kotlin.math.exp

/**
 * The text of a displayed effect: its value, or why it has none.
 */
sealed class ValueOrMissing(val text: String)

class Value(text: String) : ValueOrMissing(text)

class Missing(text: String) : ValueOrMissing(text)

/**
 * [value], if not null, or else [missing].
 */
fun valueOr(value: String?, missing: Missing?): ValueOrMissing? = if (value != null) Value(value) else missing

/**
 * An item affecting a fit ([item]) with the effects it applies to the fit's properties.
 */
open class AffectingItemInfo<out T>(val item: T, val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>)

/**
 * A group of [moduleCount] identical modules (null for a single module), represented by [module].
 */
class ModuleInfo(val module: Module, val moduleCount: Int?, appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>) :
    AffectingItemInfo<Module>(module, appliedEffects)

/**
 * A line of the effects an item (described by an [I]) has, such as "max. velocity +12 %".
 */
abstract class DisplayedEffectSource<in I>(val description: String) {

    /**
     * The text of the effect (condensed, for the fit editor's cells, when [isCondensedDesc]); null
     * when the line is hidden.
     */
    abstract fun valueOrMissingText(fit: Fit, affectingItemInfo: I, isCondensedDesc: Boolean): ValueOrMissing?
}

/**
 * A line of an item's effects computed from the effects the item applies to the fit's properties.
 */
abstract class GenericDisplayedEffectSource(description: String) : DisplayedEffectSource<AffectingItemInfo<*>>(description) {

    final override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo<*>, isCondensedDesc: Boolean) =
        valueOrMissingText(fit, affectingItemInfo.appliedEffects, isCondensedDesc)

    abstract fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCondensedDesc: Boolean
    ): ValueOrMissing?
}

/**
 * How the effects of several drones combine into a text.
 */
fun interface CumulativeEffect<T> {
    fun effectText(singleDroneValue: T, droneCount: Int, isCondensedDesc: Boolean): String?
}

/**
 * The drones' value is that of one drone (or already the whole group's).
 */
class NonCumulative<T>(private val format: (T, isCondensed: Boolean) -> String?) : CumulativeEffect<T> {
    override fun effectText(singleDroneValue: T, droneCount: Int, isCondensedDesc: Boolean) = format(singleDroneValue, isCondensedDesc)
}

/**
 * Percentage bonuses to the [attribute] of the target that multiply, with the stacking penalty
 * unless the attribute is stackable.
 */
class MultiplicativePercent(private val attribute: (Attributes) -> Attribute) : CumulativeEffect<Double> {
    override fun effectText(singleDroneValue: Double, droneCount: Int, isCondensedDesc: Boolean): String? {
        if (singleDroneValue == 0.0) return null
        val stackable = attribute(IxlavikContext.eveData.attributes).isStackable
        val factor = (0 until droneCount).fold(1.0) { factor, n ->
            factor * (1 + singleDroneValue / 100 * (if (stackable) 1.0 else exp(-(n / 2.67).let { it * it })))
        }
        return (100 * (factor - 1)).asStandardPercentage(isCondensedDesc)
    }
}

/**
 * The drones mine together.
 */
class MiningInfoEffect(private val format: (MiningInfo, isMain: Boolean) -> String?) : CumulativeEffect<MiningInfo> {
    override fun effectText(singleDroneValue: MiningInfo, droneCount: Int, isCondensedDesc: Boolean) =
        format(singleDroneValue * droneCount, isCondensedDesc)
}

/**
 * The chance (already of the whole group) of jamming.
 */
object JamChance : CumulativeEffect<Double> {
    override fun effectText(singleDroneValue: Double, droneCount: Int, isCondensedDesc: Boolean) =
        singleDroneValue.fractionAsPercentageWithPrecisionAtMost(if (isCondensedDesc) 0 else 1)
}

/**
 * Shows a value of a drone group, combining the drones' values with [effect].
 */
class DronePropertyEffectSource<T>(
    private val value: (Fit, DroneGroup) -> T?,
    description: String,
    private val effect: CumulativeEffect<T>,
) : DisplayedEffectSource<AffectingItemInfo<DroneGroup>>(description) {

    constructor(value: (DroneGroup) -> T?, description: String, effect: CumulativeEffect<T>) :
            this({ _, droneGroup -> value(droneGroup) }, description, effect)

    override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo<DroneGroup>, isCondensedDesc: Boolean): ValueOrMissing? {
        val droneGroup = affectingItemInfo.item
        val value = value(fit, droneGroup) ?: return null
        return valueOr(effect.effectText(value, droneGroup.size, isCondensedDesc), null)
    }

    companion object {
        fun <T> fromProperty(property: (DroneGroup) -> AttributeProperty<T>?, description: String, effect: CumulativeEffect<T>) =
            DronePropertyEffectSource({ droneGroup: DroneGroup -> property(droneGroup)?.value }, description, effect)
    }
}

/**
 * Shows a property of the subsystem itself, if its type has the property's attribute.
 */
class SubsystemPropertyEffectSource<T>(
    private val property: (Subsystem) -> AttributeProperty<T>,
    description: String,
    private val formatValue: (T, isCondensed: Boolean) -> String?,
) : DisplayedEffectSource<AffectingItemInfo<Subsystem>>(description) {

    constructor(property: (Subsystem) -> AttributeProperty<T>, description: String, formatValue: (T) -> String) :
            this(property, description, { value, _ -> formatValue(value) })

    override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo<Subsystem>, isCondensedDesc: Boolean): ValueOrMissing? {
        val property = property(affectingItemInfo.item)
        if (!property.item.type.hasAttribute(property.attribute)) return null
        return valueOr(formatValue(property.value, isCondensedDesc), null)
    }
}

/**
 * Shows a property of the tactical mode itself, if its type has the property's attribute.
 */
class TacticalModePropertyEffectSource(
    private val property: (TacticalMode) -> AttributeProperty<Double>,
    description: String,
    private val formatValue: (Double, isCondensed: Boolean) -> String?,
) : DisplayedEffectSource<AffectingItemInfo<TacticalMode>>(description) {

    override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo<TacticalMode>, isCondensedDesc: Boolean): ValueOrMissing? {
        val property = property(affectingItemInfo.item)
        if (!property.item.type.hasAttribute(property.attribute)) return null
        return valueOr(formatValue(property.value, isCondensedDesc), null)
    }
}

/**
 * A percentage (such as 12.5 for 12.5 %), with a sign if [withSign].
 */
fun Double.asStandardPercentage(isCondensed: Boolean, withSign: Boolean = true): String =
    asPercentageWithPrecisionAtMost(if (isCondensed) 1 else 2, withSign)

fun asStandardPercentageNullIfZero(value: Double, isCondensed: Boolean, withSign: Boolean): String? =
    if (value == 0.0) null else value.asStandardPercentage(isCondensed, withSign)

/**
 * A fraction (such as 0.125) as a percentage.
 */
fun Double.fractionText(isCondensed: Boolean, withSign: Boolean = true) = (100 * this).asStandardPercentage(isCondensed, withSign)

/**
 * The operation of the effects (of the first, if they differ).
 */
fun Collection<AppliedEffect>.operation(): Operation? = firstOrNull()?.operation

/**
 * The combined magnitude of the effects, in their operation's terms (see [AppliedEffect]); inverted
 * with [invert] if [isInverted]. Null when there are no effects.
 */
fun Collection<AppliedEffect>.cumulativeMagnitude(isInverted: Boolean): Double? {
    val operation = operation() ?: return null
    val magnitude = when (operation) {
        Operation.ADD_PERCENT -> 100 * (fold(1.0) { factor, effect -> factor * (1 + effect.magnitude / 100) } - 1)
        Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY, Operation.PRE_DIVIDE, Operation.POST_DIVIDE ->
            fold(1.0) { factor, effect -> factor * effect.magnitude }
        Operation.MOD_ADD, Operation.MOD_SUBTRACT -> sumOf { it.magnitude }
        else -> last().magnitude
    }
    return if (isInverted) invert(magnitude, operation) else magnitude
}

/**
 * The magnitude of an effect that changes its property by the opposite relative amount, such as
 * -10 % for +10 %; for properties where less is better.
 */
fun invert(value: Double, operation: Operation): Double = when (operation) {
    Operation.ADD_PERCENT, Operation.MOD_ADD, Operation.MOD_SUBTRACT -> -value
    Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> 2 - value
    Operation.PRE_DIVIDE, Operation.POST_DIVIDE -> 1 / (2 - 1 / value)
    else -> value
}

/**
 * The text of the change an effect of [magnitude] makes: relative changes as percentages, absolute
 * ones (additions, assignments) by [absoluteValue] (value, with sign, condensed); null for no change.
 */
fun effectMagnitudeAsText(
    magnitude: Double,
    operation: Operation,
    isCondensedDesc: Boolean,
    absoluteValue: (Double, Boolean, Boolean) -> String,
    withSign: Boolean,
): String? {
    val percentage = when (operation) {
        Operation.ADD_PERCENT -> magnitude
        Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> 100 * (magnitude - 1)
        Operation.PRE_DIVIDE, Operation.POST_DIVIDE -> 100 * (1 / magnitude - 1)
        Operation.MOD_ADD -> return if (magnitude == 0.0) null else absoluteValue(magnitude, withSign, isCondensedDesc)
        Operation.MOD_SUBTRACT -> return if (magnitude == 0.0) null else absoluteValue(-magnitude, withSign, isCondensedDesc)
        else -> return absoluteValue(magnitude, false, isCondensedDesc)
    }
    return asStandardPercentageNullIfZero(percentage, isCondensedDesc, withSign)
}

/**
 * The text of the change the effects make together.
 */
fun Collection<AppliedEffect>.effectMagnitudeAsText(
    isInvertedProperty: Boolean,
    isCondensedDesc: Boolean,
    absoluteValue: (Double, Boolean, Boolean) -> String,
): String? {
    val magnitude = cumulativeMagnitude(isInvertedProperty) ?: return null
    return effectMagnitudeAsText(magnitude, operation()!!, isCondensedDesc, absoluteValue, true)
}
