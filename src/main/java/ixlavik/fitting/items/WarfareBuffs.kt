package ixlavik.fitting.items

import eve.data.EveItemType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import kotlin.math.abs


/**
 * The buffs of command bursts, by the game's buff ids, with the ship attributes they change by a percentage: the
 * buff's value, or its negation when [reduces].
 */
internal enum class WarfareBuff(val id: Int, val shipAttributes: List<String>, val reduces: Boolean = false) {
    SHIELD_RESONANCE(10, DamageResonances.SHIELD, reduces = true),
    SHIELD_HITPOINTS(12, listOf("shieldCapacity")),
    ARMOR_RESONANCE(13, DamageResonances.ARMOR, reduces = true),
    ARMOR_HITPOINTS(15, listOf("armorHP")),
    SCAN_RESOLUTION(16, listOf("scanResolution")),
    SIGNATURE_RADIUS(20, listOf("signatureRadius"), reduces = true),
}


/**
 * The names of the resonance attributes of each defense layer, in the order of the damage types.
 */
internal object DamageResonances {
    val SHIELD = listOf("shieldEmDamageResonance", "shieldThermalDamageResonance", "shieldKineticDamageResonance", "shieldExplosiveDamageResonance")
    val ARMOR = listOf("armorEmDamageResonance", "armorThermalDamageResonance", "armorKineticDamageResonance", "armorExplosiveDamageResonance")
    val STRUCTURE = listOf("emDamageResonance", "thermalDamageResonance", "kineticDamageResonance", "explosiveDamageResonance")
}


/**
 * The item holding a fit's warfare buffs; each buff is the strongest of the bursts giving it.
 */
internal class BuffsItem(fit: Fit) : EveItem<EveItemType>(fit, PseudoType("Warfare Buffs")) {

    override fun computeValue(property: AttributeProperty<*>) =
        fit.warfareBuffs.contributions(WarfareBuff.entries.first { "warfareBuff${it.id}" == property.attribute.name })
            .map { it.second.doubleValue }.maxByOrNull { abs(it) } ?: 0.0

}


/**
 * The warfare buffs on a fit, given by the active command bursts of the fit and of the fits with (enabled) command
 * effects on it; each is a percentage.
 */
class WarfareBuffs internal constructor(private val fit: Fit) {

    internal val item = BuffsItem(fit)

    private fun buff(buff: WarfareBuff) = item.property("warfareBuff${buff.id}")

    val shieldResonanceBonus get() = buff(WarfareBuff.SHIELD_RESONANCE)
    val shieldHitpointsBonus get() = buff(WarfareBuff.SHIELD_HITPOINTS)
    val armorResonanceBonus get() = buff(WarfareBuff.ARMOR_RESONANCE)
    val armorHitpointsBonus get() = buff(WarfareBuff.ARMOR_HITPOINTS)
    val scanResolutionBonus get() = buff(WarfareBuff.SCAN_RESOLUTION)
    val signatureRadiusBonus get() = buff(WarfareBuff.SIGNATURE_RADIUS)

    internal val properties: List<Pair<WarfareBuff, AttributeProperty<Double>>>
        get() = WarfareBuff.entries.map { it to buff(it) }

    /**
     * The active command bursts giving the buff, with the property of the value each gives.
     */
    internal fun contributions(buff: WarfareBuff): List<Pair<Module, AttributeProperty<Double>>> {
        val fits = listOf(fit) + fit.remoteEffects.command.allExcludingAuxiliary.filter { it.enabledState.value }.map { it.source }
        return fits.flatMap { it.modules.all }.filter { it.state >= Module.State.ACTIVE }.flatMap { module ->
            val charge = module.loadedCharge ?: return@flatMap emptyList()
            (1..4).filter { charge.propertyOrNull("warfareBuff${it}ID")?.baseValue?.toInt() == buff.id }.mapNotNull {
                val name = "warfareBuff${it}Value"
                (module.propertyOrNull(name) ?: charge.propertyOrNull(name))?.let { value -> module to value }
            }
        }
    }

}
