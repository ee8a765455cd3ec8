package ixlavik.fitting.items

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.Effect
import eve.data.EveItemType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import java.util.concurrent.ConcurrentHashMap


/**
 * An item of a fit (the ship, a module, a skill etc.), with its properties: the values of its type's attributes,
 * as modified by the effects in force.
 */
abstract class EveItem<T : EveItemType> internal constructor(val fit: Fit, val type: T) {

    private val properties = ConcurrentHashMap<Attribute, AttributeProperty<Double>>()

    /**
     * The property of the attribute (with the attribute's default value as base if the type doesn't have it).
     */
    fun property(attribute: Attribute): AttributeProperty<Double> =
        properties.computeIfAbsent(attribute) { AttributeProperty(this, it) }

    /**
     * The property of the attribute; `null` if the item's type doesn't have it.
     */
    fun propertyOrNull(attribute: Attribute): AttributeProperty<Double>? =
        if (type.hasAttribute(attribute)) property(attribute) else null

    /**
     * Computes the value of the item's property.
     */
    internal open fun computeValue(property: AttributeProperty<*>) = fit.modifiers.evaluate(property)

    internal fun property(name: String) = property(fit.engine.attribute(name))

    internal fun propertyOrNull(name: String) = propertyOrNull(fit.engine.attribute(name))

    internal fun value(name: String) = property(name).doubleValue

    /**
     * Whether the effect is in force on the item's own fit; projected effects are applied by [ixlavik.fitting.RemoteEffect]s.
     */
    internal open fun isInForce(effect: Effect) = effect.category == Effect.Category.PASSIVE

    internal val effects: List<Effect>
        get() = type.effectReferences.map { fit.engine.eveData.effects[it] }

    /**
     * Why the item can't be fitted as it is; `null` if it can.
     */
    open val illegalFittingReason: String?
        get() = null

    override fun toString() = "${this::class.simpleName}(${type.name})"

}


/**
 * An item that can be switched on and off (implants, boosters).
 */
abstract class EnableableItem<T : EveItemType> internal constructor(fit: Fit, type: T) : EveItem<T>(fit, type) {

    var enabled: Boolean by mutableStateOf(true)
        internal set

    override fun isInForce(effect: Effect) = enabled && super.isInForce(effect)

}
