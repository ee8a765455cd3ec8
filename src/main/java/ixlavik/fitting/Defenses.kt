package ixlavik.fitting

import eve.data.DamageType
import eve.data.uniformIfNullOrNone
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.fitting.items.DamageResonances
import ixlavik.fitting.items.EveItem
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Ship
import ixlavik.fitting.items.perSecond


/**
 * The defense layers of an item (a ship or a drone); effective hitpoints are against the incoming damage of the
 * item's fit.
 */
class Defenses internal constructor(item: EveItem<*>) {

    val shield = ShieldDefense(item)

    val armor = ItemDefense(item, "Armor", "armorHP", DamageResonances.ARMOR, "armorDamageAmount")

    val structure = ItemDefense(item, "Structure", "hp", DamageResonances.STRUCTURE, "structureDamageAmount")

    private val layers
        get() = listOf(shield, armor, structure)

    val hp: Double
        get() = layers.sumOf { it.hp.doubleValue }

    val ehp: Double
        get() = layers.sumOf { it.ehp }

}


/**
 * The factor by which effective hitpoints exceed hitpoints, for damage of one type: 1/resonance.
 */
fun resistFactor(resonance: Double) = 1 / resonance


/**
 * A defense layer: its hitpoints, resonances (the fraction of damage of each type taken) and repairs (in HP per
 * second; those of a ship by the active local repairers and the fits with friendly effects on it).
 */
open class ItemDefense internal constructor(
    private val item: EveItem<*>,
    val name: String,
    hpAttribute: String,
    resonanceAttributes: List<String>,
    private val repairAttribute: String,
) {

    val hp = item.property(hpAttribute)

    val resonances: ValueByEnum<DamageType, AttributeProperty<Double>> =
        valueByEnum { item.property(resonanceAttributes[it.ordinal]) }

    /**
     * The effective hitpoints of one hitpoint, against the incoming damage (or equal damage of all types, if none).
     */
    val resistFactor: Double
        get() {
            val pattern = item.fit.incomingDamage.pattern.uniformIfNullOrNone().normalized()!!
            return 1 / DamageType.entries.sumOf { pattern[it] * resonances[it].doubleValue }
        }

    val ehp: Double
        get() = toEhp(hp.doubleValue)

    fun toEhp(hp: Double) = hp * resistFactor

    val hpRepairedLocally: Double
        get() = if (item !is Ship) 0.0 else item.fit.modules.all.filter {
            (it.state >= Module.State.ACTIVE) && it.effects.none { effect -> effect.isProjected }
        }.sumOf { (it.perSecond(repairAttribute) ?: 0.0) * it.spoolupFactor }

    val hpRepairedRemotely: Double
        get() = if (item !is Ship) 0.0 else item.fit.projectingItems(repairAttribute, false).sumOf { (source, count) ->
            (source.perSecond(repairAttribute) ?: 0.0) * count * ((source as? Module)?.spoolupFactor ?: 1.0)
        } * item.fit.ship.remoteRepairEffectiveness.doubleValue

    val ehpRepairedLocally: Double
        get() = toEhp(hpRepairedLocally)

    val ehpRepairedRemotely: Double
        get() = toEhp(hpRepairedRemotely)

}


/**
 * The shield, which also recharges by itself.
 */
class ShieldDefense internal constructor(item: EveItem<*>) :
    ItemDefense(item, "Shield", "shieldCapacity", DamageResonances.SHIELD, "shieldBonus") {

    /**
     * The time (ms) to recharge from empty to 98.7%.
     */
    val rechargeTime = item.property("shieldRechargeRate")

    val peakRegenHpPerSecond: Double
        get() = maxRechargeRate(hp.doubleValue, rechargeTime.doubleValue)

    val peakRegenEhpPerSecond: Double
        get() = toEhp(peakRegenHpPerSecond)

}
