package compose.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.modifier.modifierLocalOf
import androidx.compose.ui.modifier.modifierLocalProvider

/**
 * Whether the element is in a selected [SelectableBox]; null outside of one.
 */
val ModifierLocalSelected = modifierLocalOf<Boolean?> { null }

/**
 * The backgrounds of a selected item, when its list has focus and when it hasn't.
 */
@Immutable
class SelectionColors(val focused: Color, val unfocused: Color)

@Composable
fun defaultSelectionColors() = SelectionColors(
    focused = MaterialTheme.colors.primary.copy(alpha = 0.24f),
    unfocused = MaterialTheme.colors.onSurface.copy(alpha = 0.12f),
)

/**
 * A box with the selection background when [isSelected]; it provides [ModifierLocalSelected] to
 * [modifier]. [drawSelectableAsFocused] chooses the colour; null draws it as focused.
 */
@Composable
fun SelectableBox(
    isSelected: Boolean,
    selectionColors: SelectionColors = defaultSelectionColors(),
    drawSelectableAsFocused: Boolean? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) = Box(
    Modifier
        .modifierLocalProvider(ModifierLocalSelected) { isSelected }
        .then(modifier)
        .then(
            if (!isSelected) Modifier
            else Modifier.background(
                if (drawSelectableAsFocused != false) selectionColors.focused else selectionColors.unfocused
            )
        )
) {
    content()
}
