package ixlavik.ui.widgets

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ixlavik.ui.IxlavikTheme

/**
 * How far up the text of a key is moved in its key cap, as a fraction of the font size, so that it
 * looks centred: for lowercase text, uppercase text and arrows.
 */
const val lowercaseTextShiftMultiplier = 0.1f
const val uppercaseTextShiftMultiplier = 0.05f
const val arrowsVerticalShiftMultiplier = 0.08f

/**
 * A key shortcut as shown to the user: the key caps of its [parts], each a key's text and how far
 * up that text is moved.
 */
class DisplayedKeyShortcut(val parts: List<Pair<String, Float>>) {
    constructor(text: String, shiftMultiplier: Float) : this(listOf(text to shiftMultiplier))
}

/**
 * What the [keys] do; any of them does it.
 */
class KeyShortcutDescription(val description: String, vararg val keys: DisplayedKeyShortcut)

/**
 * A tooltip listing key shortcuts and what they do, a line each.
 */
@Composable
fun KeyShortcutsTooltip(contents: List<KeyShortcutDescription>) {
    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
        for (shortcutDescription in contents) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.width(120.dp), horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
                    for (keyShortcut in shortcutDescription.keys)
                        KeyCaps(keyShortcut)
                }
                Text(shortcutDescription.description)
            }
        }
    }
}

@Composable
private fun KeyCaps(keyShortcut: DisplayedKeyShortcut) {
    val fontSize = with(LocalDensity.current) { LocalTextStyle.current.fontSize.takeIf { it.isSp }?.toDp() ?: 0.dp }
    Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxsmall)) {
        for ((text, shiftMultiplier) in keyShortcut.parts) {
            Text(
                text = text,
                modifier = Modifier
                    .border(1.dp, LocalContentColor.current.copy(alpha = 0.5f), IxlavikTheme.shapes.smallCorners)
                    .padding(horizontal = IxlavikTheme.spacing.xxsmall)
                    .offset(y = -fontSize * shiftMultiplier),
            )
        }
    }
}
