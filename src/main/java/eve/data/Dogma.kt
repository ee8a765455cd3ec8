package eve.data


/**
 * An attribute of the game's items, such as `maxVelocity` or `shieldCapacity`.
 *
 * An item type's value of an attribute is [EveItemType.attributeValue], or [defaultValue] when the type doesn't
 * list it. Modifiers of non-[isStackable] attributes are stacking-penalized; [highIsGood] tells whether a higher
 * value is the better one.
 */
class Attribute(
    val id: Int,
    val name: String,
    val defaultValue: Double,
    val isStackable: Boolean,
    val highIsGood: Boolean,
) {
    override fun equals(other: Any?) = (other is Attribute) && (other.id == id)
    override fun hashCode() = id
    override fun toString() = "Attribute($id, $name)"
}


/**
 * An effect of the game's items; what it does is described by its [modifiers] (for the effects that modify
 * attributes) and by its [name] and [category] (for the effects whose work the fitting engine knows by name, such
 * as armor repairing or energy neutralizing).
 *
 * The attribute ids, when not null, name the attributes of the item that hold the effect's duration (cycle time),
 * capacitor need, optimal range, falloff and tracking speed.
 */
class Effect(
    val id: Int,
    val name: String,
    val category: Category,
    val isOffensive: Boolean,
    val isAssistive: Boolean,
    val durationAttributeId: Int?,
    val dischargeAttributeId: Int?,
    val rangeAttributeId: Int?,
    val falloffAttributeId: Int?,
    val trackingSpeedAttributeId: Int?,
    val modifiers: List<AttributeModifier>,
) {

    /**
     * Whether the effect is projected onto a target, rather than applied to its own fit.
     */
    val isProjected: Boolean
        get() = category == Category.TARGET


    /**
     * When the effect is in force; the game's effect categories, by their ids.
     */
    enum class Category(val id: Int) {

        /** Always. */
        PASSIVE(0),

        /** While the module is active. */
        ACTIVE(1),

        /** While the module is active, on its target. */
        TARGET(2),

        /** While the module is active, on everything around it. */
        AREA(3),

        /** While the module is online (or active). */
        ONLINE(4),

        /** While the module is overloaded. */
        OVERLOAD(5),

        /** Environment (dungeon) effects. */
        DUNGEON(6),

        /** System-wide effects, such as wormhole effects. */
        SYSTEM(7),

    }

    override fun equals(other: Any?) = (other is Effect) && (other.id == id)
    override fun hashCode() = id
    override fun toString() = "Effect($id, $name)"

}


/**
 * One modification of an attribute, done by an [Effect].
 *
 * The value of [modifyingAttributeId] on the item holding the effect modifies, with [operation], the value of
 * [modifiedAttributeId] on the items chosen by [domain] and [function] (and [groupId] or [skillTypeId]).
 */
class AttributeModifier(
    val domain: Domain,
    val function: Function,
    val operation: Operation,
    val modifiedAttributeId: Int,
    val modifyingAttributeId: Int,
    val groupId: Int?,
    val skillTypeId: Int?,
) {

    /**
     * The item (or location) the modifier starts from.
     */
    enum class Domain {

        /** The item holding the effect. */
        SELF,

        /** The ship the item is fitted to (or the ship itself). */
        SHIP,

        /** The character (owner) of the fit; skills and implants are "located" in the character. */
        CHARACTER,

        /** The charge of a module holding the effect, or the module of a charge holding it. */
        OTHER,

        /** The target of a projected effect (the affected fit's ship). */
        TARGET,

    }

    /**
     * Which items of the [Domain] are modified.
     */
    enum class Function {

        /** The domain item itself. */
        ITEM,

        /** All items located in the domain (e.g. the modules fitted to the ship). */
        LOCATION,

        /** The items located in the domain, of group [AttributeModifier.groupId]. */
        LOCATION_GROUP,

        /** The items located in the domain, requiring skill [AttributeModifier.skillTypeId]. */
        LOCATION_REQUIRED_SKILL,

        /**
         * The items owned by the character (modules, charges, drones) requiring skill
         * [AttributeModifier.skillTypeId].
         */
        OWNER_REQUIRED_SKILL,

    }

    /**
     * The operation of the modifier, with the game's operation ids, in the order they are applied. With `v` being
     * the value being modified, and `m` the modifying value:
     */
    enum class Operation(val id: Int) {

        /** v = m */
        PRE_ASSIGN(-1),

        /** v = v * m (penalized) */
        PRE_MULTIPLY(0),

        /** v = v / m (penalized) */
        PRE_DIVIDE(1),

        /** v = v + m */
        MOD_ADD(2),

        /** v = v - m */
        MOD_SUBTRACT(3),

        /** v = v * m (penalized) */
        POST_MULTIPLY(4),

        /** v = v / m (penalized) */
        POST_DIVIDE(5),

        /** v = v * (1 + m/100) (penalized) */
        ADD_PERCENT(6),

        /** v = m */
        POST_ASSIGN(7);

        /**
         * Whether modifiers with this operation are stacking-penalized (when the modified attribute isn't
         * stackable).
         */
        val isPenalizable: Boolean
            get() = (this == PRE_MULTIPLY) || (this == PRE_DIVIDE) || (this == POST_MULTIPLY) ||
                    (this == POST_DIVIDE) || (this == ADD_PERCENT)

    }

}
