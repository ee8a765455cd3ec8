package ixlavik.ui

import eve.data.EveData
import eve.data.types.ImplantType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import ixlavik.IxlavikContext

/**
 * The implant's name without its maker, such as "Capacitor Management EM-805" for "Inherent
 * Implants 'Squire' Capacitor Management EM-805".
 */
fun ImplantType.shortName(): String = name.substringAfterLast("' ", name)

private val RomanNumerals = listOf("I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X")

/**
 * The subsystem's number among its ship's subsystems of its kind (as a roman numeral, if [roman])
 * and its name without the ship and kind, such as "II - Electronic Efficiency Gate".
 */
fun SubsystemType.shortName(roman: Boolean): String {
    val eveData = IxlavikContext.eveData
    val number = eveData.subsystemTypes(eveData.shipType(shipId))[kind].sortedBy { it.itemId }.indexOf(this) + 1
    return "${if (roman) RomanNumerals.getOrElse(number - 1) { "$number" } else "$number"} - ${name.substringAfter(" - ")}"
}

/**
 * The tactical mode's kind, such as "Defense" for "Jackdaw Defense Mode".
 */
@Suppress("UnusedReceiverParameter")
fun EveData.shortName(mode: TacticalModeType): String = mode.kind.displayName

/**
 * The ship's name with the issue of a faction variant abbreviated, such as "Caracal NI" for
 * "Caracal Navy Issue".
 */
fun ShipType.shortName(): String = name.replace(" Navy Issue", " NI").replace(" Fleet Issue", " FI")
