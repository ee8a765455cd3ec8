/*
 * Builds radio-button rows in which the whole row is one selectable target. The outer row holds
 * the selection state, the click handler and the enabled flag, and the radio button inside it only
 * draws. RadioButtonWithText feeds a one-line label into RadioButtonRow, so label and button share
 * a single handler.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.utils.ProvideEnabledLocalContentAlpha

import ixlavik.ui.RadioButton
import ixlavik.ui.IxlavikTheme

@Composable
public fun RadioButtonRow(
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    ProvideEnabledLocalContentAlpha(enabled) {
        // The clip comes before selectable, so the press indication stays inside the small shape.
        // The padding comes after both, so the clickable area includes the padded space.
        Row(
            modifier = modifier
                .clip(MaterialTheme.shapes.small)
                .selectable(selected = selected, enabled = enabled, onClick = onClick)
                .padding(
                    start = IxlavikTheme.spacing.xxxsmall,
                    end = IxlavikTheme.spacing.xsmall,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null so that the row's selectable is the only click handler, and tapping
            // the button or the label fires it once.
            IxlavikTheme.RadioButton(
                selected = selected,
                onClick = null,
                enabled = enabled,
            )
            content()
        }
    }
}

@Composable
public fun RadioButtonWithText(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    RadioButtonRow(
        selected = selected,
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
    ) {
        TextNearRadioButton(text = text)
    }
}

@Composable
private fun TextNearRadioButton(
    text: String,
) {
    // With maxLines at 1 and Ellipsis, a long label is cut to one line ending in an ellipsis,
    // which keeps the row one line tall.
    Text(
        modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall, horizontal = 0.dp),
        text = text,
        overflow = TextOverflow.Ellipsis,
        softWrap = true,
        maxLines = 1,
        minLines = 1,
        style = LocalTextStyle.current,
    )
}
