package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import ixlavik.ui.IxlavikTheme

/**
 * A value, e.g. "1,200 HP", and what it is, e.g. "shield".
 */
data class ValueWithDescription(val value: String, val description: String)

/**
 * The items in two columns: the values, aligned to the end, and beside them their descriptions.
 */
@Composable
fun ValueWithDescriptionTable(vararg items: ValueWithDescription) {
    Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
        Column(horizontalAlignment = Alignment.End) {
            for (item in items) Text(item.value, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Column {
            for (item in items) Text(item.description, maxLines = 1)
        }
    }
}
