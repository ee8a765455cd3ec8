package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import eve.data.EveItemType
import eve.data.toDecimalWithPrecisionAtMost
import eve.data.types.ModuleOrDroneType
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.RadioButtonWithText

/**
 * Asks for a text, with [initialText] and [placeholder], and passes it to [onConfirm].
 */
@Composable
fun TextInputDialog(title: String, initialText: String, placeholder: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var text by remember { mutableStateOf(initialText) }
    InnerDialog(title = title, confirmText = "OK", dismissText = "Cancel", onConfirm = { onConfirm(text) }, onDismiss = onDismiss) {
        IxlavikTheme.TextField(text, { text = it }, singleLine = true, placeholder = { Text(placeholder) })
    }
}

/**
 * Asks for the price of [type] that replaces its market price; an empty price restores the market
 * price.
 */
@Composable
fun PriceOverrideDialog(type: EveItemType, onDismiss: () -> Unit) {
    val prices = IxlavikContext.settings.prices
    TextInputDialog(
        title = "Price of ${type.name}",
        initialText = prices.priceOverrides[type.itemId]?.toDecimalWithPrecisionAtMost(2) ?: "",
        placeholder = "Market price",
        onDismiss = onDismiss,
    ) { text ->
        val price = text.replace(",", "").trim().toDoubleOrNull()
        prices.priceOverrides = if (price == null) prices.priceOverrides - type.itemId else prices.priceOverrides + (type.itemId to price)
    }
}

/**
 * Sets the values of the attributes a mutaplasmid mutates, each within the mutaplasmid's range of its base value, of
 * an item of [type], and passes the type made with them to [onConfirm]. The mutaplasmid is the one that mutated the
 * type, or, if the type isn't mutated, the one chosen among those that can mutate it.
 */
@Composable
fun <T : ModuleOrDroneType> MutationDialog(type: T, onDismiss: () -> Unit, onConfirm: (T) -> Unit) {
    val eveData = IxlavikContext.eveData
    @Suppress("UNCHECKED_CAST")
    val baseType = (type.mutation?.baseType ?: type) as T
    val mutaplasmids = type.mutation?.let { listOf(it.mutaplasmid) } ?: eveData.mutaplasmidsOf(type)
    var mutaplasmid by remember { mutableStateOf(mutaplasmids.first()) }
    val values = remember(mutaplasmid) {
        mutaplasmid.attributeRanges.keys.map { it to type.attributeValue(eveData.attributes[it]) }.toMutableStateMap()
    }
    InnerDialog(
        title = "Mutate ${baseType.name}",
        confirmText = "Mutate",
        dismissText = "Cancel",
        onConfirm = { eveData.mutatedType(baseType, mutaplasmid, values)?.let(onConfirm) },
        onDismiss = onDismiss,
    ) {
        Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
            for (choice in mutaplasmids)
                RadioButtonWithText(choice.name, selected = choice == mutaplasmid, onClick = { mutaplasmid = choice })
            for ((attributeId, range) in mutaplasmid.attributeRanges) {
                val attribute = eveData.attributes[attributeId]
                val (min, max) = baseType.attributeValue(attribute).let { listOf(it * range.start, it * range.endInclusive).sorted() }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${attribute.name} (${min.toDecimalWithPrecisionAtMost(3)} to ${max.toDecimalWithPrecisionAtMost(3)})", Modifier.width(300.dp))
                    Slider(values.getValue(attributeId).toFloat(), { values[attributeId] = it.toDouble() }, Modifier.width(160.dp), valueRange = min.toFloat()..max.toFloat())
                    Text(values.getValue(attributeId).toDecimalWithPrecisionAtMost(3), Modifier.width(60.dp), textAlign = TextAlign.End)
                }
            }
        }
    }
}
