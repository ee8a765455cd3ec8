/*
 * Shows caller content inside a transparent, clickable Material surface with the theme's small
 * shape, as a compact icon button that stays out of keyboard focus unless asked.
 */
package compose.widgets

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import compose.utils.ProvideEnabledLocalContentAlpha

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    focusable: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable () -> Unit
) {
    // The default interactionSource is remembered, so it survives recomposition; passing one lets
    // callers watch press and hover state.
    Surface(
        onClick = onClick,
        modifier = modifier.focusProperties { canFocus = focusable },
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        color = Color.Transparent,
        interactionSource = interactionSource
    ) {
        ProvideEnabledLocalContentAlpha(enabled) { content() }
    }
}
