package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier.Operation
import ixlavik.fitting.items.EveItem
import kotlin.math.exp


/**
 * The value of an [attribute] of an [item] of a fit: the item type's (base) value, modified by the modifiers of the
 * effects in force on it, with the game's operations and stacking penalties.
 *
 * Reading [value] (or [doubleValue]) in a composable recomposes it after the next modification of the engine.
 */
class AttributeProperty<T> internal constructor(
    val item: EveItem<*>,
    val attribute: Attribute,
) {

    /**
     * The value that replaces the type's value, such as a skill's level; set only inside a modification.
     */
    internal var baseOverride: Double? = null

    val baseValue: Double
        get() = baseOverride ?: item.type.attributeValue(attribute)

    private var cachedVersion = -1L
    private var cachedValue = 0.0

    val doubleValue: Double
        get() {
            val engine = item.fit.engine
            engine.versionState.intValue  // Registers the read with the snapshot system
            if (cachedVersion != engine.version) {
                // Guards against modifier cycles: a property read while it is being computed has its base value
                cachedVersion = engine.version
                cachedValue = baseValue
                cachedValue = item.computeValue(this)
            }
            return cachedValue
        }

    @Suppress("UNCHECKED_CAST")
    val value: T
        get() = doubleValue as T

    override fun toString() = "${attribute.name} of ${item.type.name}: $doubleValue"

}


/**
 * One modifier applied to a property by an [affectingItem]: the operation and its magnitude (after the stacking
 * penalty), in the operation's terms: a percentage for [Operation.ADD_PERCENT], a factor or divisor for the
 * multiplications and divisions, an amount for additions, a value for assignments.
 */
class AppliedEffect(val affectingItem: EveItem<*>, val operation: Operation, val magnitude: Double)


/**
 * A modifier applied to a property: [value] is the modifying value (of an attribute of [source]).
 */
internal class Application(
    val source: EveItem<*>,
    val operation: Operation,
    val isPenalized: Boolean,
    val value: () -> Double,
)


/**
 * The stacking penalty multiplier of the [n]th strongest (0-based) modifier.
 */
internal fun stackingPenalty(n: Int) = exp(-(n / 2.67).let { it * it })


/**
 * The modifiers applied to the properties of the items of a fit, and the evaluation of properties by them.
 */
internal class Modifiers(private val byProperty: Map<AttributeProperty<*>, List<Application>>) {

    /**
     * The applications to the property with the factor each multiplies by (only for multiplicative operations),
     * the stacking penalty included.
     */
    private fun factors(property: AttributeProperty<*>, op: Operation): List<Pair<Application, Double>> {
        val apps = byProperty[property].orEmpty().filter { it.operation == op }
        val raw = apps.map {
            val m = it.value()
            it to when (op) {
                Operation.PRE_DIVIDE, Operation.POST_DIVIDE -> 1 / m
                Operation.ADD_PERCENT -> 1 + m / 100
                else -> m
            }
        }
        if (property.attribute.isStackable) return raw
        val (penalized, free) = raw.partition { it.first.isPenalized }
        val positive = penalized.filter { it.second > 1 }.sortedByDescending { it.second }
        val negative = penalized.filter { it.second <= 1 }.sortedBy { it.second }
        return free + (positive.withIndex() + negative.withIndex()).map { (n, app) ->
            app.first to 1 + (app.second - 1) * stackingPenalty(n)
        }
    }

    fun evaluate(property: AttributeProperty<*>): Double {
        val apps = byProperty[property] ?: return property.baseValue
        var v = property.baseValue
        for (op in Operation.entries) {
            if (apps.none { it.operation == op }) continue
            when (op) {
                Operation.PRE_ASSIGN, Operation.POST_ASSIGN -> v = apps.last { it.operation == op }.value()
                Operation.MOD_ADD -> v += apps.filter { it.operation == op }.sumOf { it.value() }
                Operation.MOD_SUBTRACT -> v -= apps.filter { it.operation == op }.sumOf { it.value() }
                else -> factors(property, op).forEach { v *= it.second }
            }
        }
        return v
    }

    /**
     * The effects [item] applies to properties, by property.
     */
    fun appliedBy(item: EveItem<*>): Map<AttributeProperty<*>, List<AppliedEffect>> =
        byProperty.mapNotNull { (property, apps) ->
            val ops = apps.filter { it.source == item }.map { it.operation }.distinct()
            val effects = ops.flatMap { op ->
                if (op.isPenalizable) factors(property, op).filter { it.first.source == item }.map { (_, f) ->
                    AppliedEffect(item, op, when (op) {
                        Operation.ADD_PERCENT -> (f - 1) * 100
                        Operation.PRE_DIVIDE, Operation.POST_DIVIDE -> 1 / f
                        else -> f
                    })
                }
                else apps.filter { (it.source == item) && (it.operation == op) }.map { AppliedEffect(item, op, it.value()) }
            }
            if (effects.isEmpty()) null else property to effects
        }.toMap()

}
