/*
 * Compose widgets for a clickable row that shows a check indicator (either a bare checkmark icon
 * or a themed checkbox) followed by content, typically one line of text. The text variants
 * delegate to CheckmarkedRow or CheckboxedRow, and both feed the private CheckedRow, which makes
 * the whole row toggleable and places the indicator before the content. Overloads that take a
 * MutableState<Boolean> read state.value as the checked flag and pass the state's setter as the
 * change callback, so a toggle writes straight back into that state.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Icon
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import compose.utils.ProvideEnabledLocalContentAlpha
import compose.widgets.SingleLineText
import ixlavik.ui.Checkbox
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

@Composable
fun CheckmarkedText(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    CheckmarkedRow(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        modifier = modifier
    ) {
        TextNearCheck(text)
    }
}

@Composable
fun CheckmarkedText(
    text: String,
    state: MutableState<Boolean>,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // component2() on a MutableState is its setter, so tapping an unchecked row calls it with true
    // and state.value becomes true, which recomposes this call with the new checked value.
    CheckmarkedRow(
        checked = state.value,
        onCheckedChange = state.component2(),
        enabled = enabled,
        modifier = modifier
    ) {
        TextNearCheck(text)
    }
}

@Composable
fun CheckboxedText(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    CheckboxedRow(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        modifier = modifier
    ) {
        TextNearCheck(text)
    }
}

@Composable
fun CheckboxedText(
    text: String,
    state: MutableState<Boolean>,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    CheckboxedRow(
        checked = state.value,
        onCheckedChange = state.component2(),
        enabled = enabled,
        modifier = modifier
    ) {
        TextNearCheck(text)
    }
}

@Composable
fun TextNearCheck(text: String) {
    // The vertical padding adds xxsmall spacing above and below the line, so the row is taller
    // than the bare text.
    SingleLineText(
        text = text,
        modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall)
    )
}

@Composable
fun TextNearCheck(text: AnnotatedString) {
    SingleLineText(
        text = text,
        modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall)
    )
}

@Composable
fun CheckmarkedRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // CheckedRow calls this lambda with its own checked argument, so the icon always mirrors the
    // flag the row is toggled on.
    CheckedRow(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        modifier = modifier,
        check = { Checkmark(it) },
        content = content
    )
}

@Composable
fun CheckboxedRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // The checkbox receives the row's enabled flag, so its own disabled look matches the row's
    // disabled state.
    CheckedRow(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        modifier = modifier,
        check = {
            // The row itself handles toggling, so the checkbox has no click handler
            IxlavikTheme.Checkbox(checked = it, onCheckedChange = null, enabled = enabled)
        },
        content = content
    )
}

@Composable
fun CheckboxedRow(
    state: MutableState<Boolean>,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // Named arguments make the swapped order of modifier and enabled harmless; the setter from
    // component2() becomes the toggle callback.
    CheckboxedRow(
        checked = state.value,
        onCheckedChange = state.component2(),
        modifier = modifier,
        enabled = enabled,
        content = content
    )
}

@Composable
fun Checkmark(checked: Boolean) {
    // The font size of the surrounding text style is converted to dp through the current density,
    // so the box matches the text height; for example, 16sp at font scale 1 gives a 16dp box.
    val textSize = with(LocalDensity.current) { LocalTextStyle.current.fontSize.toDp() }
    Box(
        modifier = Modifier
            .padding(IxlavikTheme.spacing.xxxsmall)
            .size(textSize)
    ) {
        // When unchecked, the box stays empty but keeps its size, so the content does not shift
        // sideways when the state flips.
        if (checked) {
            Icon(
                imageVector = Icons.style.Check,
                contentDescription = "Check mark",
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

@Composable
private fun CheckedRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier,
    check: (@Composable RowScope.(Boolean) -> Unit),
    content: @Composable RowScope.() -> Unit
) {
    // The indicator and the content are both composed inside ProvideEnabledLocalContentAlpha with
    // the row's enabled flag.
    ProvideEnabledLocalContentAlpha(enabled = enabled) {
        // Modifier order matters here. clip comes before toggleable, so the press indication is
        // drawn inside the small rounded shape. padding comes after it, so the padded area also
        // responds to taps.
        Row(
            modifier = modifier
                .clip(MaterialTheme.shapes.small)
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    onValueChange = onCheckedChange
                )
                .padding(
                    start = IxlavikTheme.spacing.xxxsmall,
                    end = IxlavikTheme.spacing.xsmall
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The indicator is placed first and the content after it, packed to the start and
            // centered vertically.
            check(checked)
            content()
        }
    }
}

/**
 * This variant unpacks the state the same way the public overloads do and passes the supplied
 * check lambda through unchanged.
 */
@Composable
private fun CheckedRow(
    state: MutableState<Boolean>,
    enabled: Boolean = true,
    modifier: Modifier,
    check: (@Composable RowScope.(Boolean) -> Unit),
    content: @Composable RowScope.() -> Unit
) {
    CheckedRow(
        checked = state.value,
        onCheckedChange = state.component2(),
        modifier = modifier,
        enabled = enabled,
        check = check,
        content = content
    )
}
