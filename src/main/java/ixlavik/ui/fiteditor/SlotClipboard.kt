package ixlavik.ui.fiteditor

import eve.data.EveItemType
import eve.data.types.ImplantType
import eve.data.types.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Subsystem
import ixlavik.utils.parseItemWithAmountText

/**
 * The cargo item as a line of a fit in the EFT text format, such as "Cap Booster 100 x10".
 */
fun CargoItem.clipboardText() = "$name x$amount"

private val NameAndAmount = Regex("""(.+?)\s+x(\d+)\s*""")

/**
 * The item type and amount (if given) of a cargo item's text: "Name xAmount", "Amount x Name" or
 * "Name"; null if no cargo item type has the name.
 */
fun cargoItemFromClipboardText(text: String): Pair<EveItemType, Int?>? {
    val eveData = IxlavikContext.eveData
    NameAndAmount.matchEntire(text.trim())?.let { match ->
        eveData.cargoItemTypeOrNull(match.groupValues[1])?.let { return it to match.groupValues[2].toIntOrNull() }
    }
    val parsed = parseItemWithAmountText(null, text)
    val type = eveData.cargoItemTypeOrNull(parsed.itemName) ?: return null
    return type to (if (parsed.itemName == text.trim()) null else parsed.amount)
}

fun Implant.clipboardText(): String = type.name

fun implantFromClipboardText(text: String): ImplantType? = IxlavikContext.eveData.implantTypeOrNull(text.trim())

fun Subsystem.clipboardText(): String = type.name

fun subsystemFromClipboardText(text: String): SubsystemType? = IxlavikContext.eveData.subsystemTypeOrNull(text.trim())
