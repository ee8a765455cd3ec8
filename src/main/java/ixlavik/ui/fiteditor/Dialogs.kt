package ixlavik.ui.fiteditor

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import eve.data.EveItemType
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.widgets.InnerDialog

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
