/*
 * Shows a text label on a faintly tinted surface, followed by a close button that calls onClose.
 * The text is kept to one line.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.widgets.IconButton
import ixlavik.ui.IxlavikTheme

/**
 * A chip with [text] and a close button that runs [onClose].
 */
@Composable
fun CloseableChip(text: String, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // The tint is the theme's onSurface colour at 10% alpha, so the chip stays lightly visible
    // against the surface in any theme.
    Surface(modifier, shape = MaterialTheme.shapes.small, color = MaterialTheme.colors.onSurface.copy(alpha = 0.1f)) {
        Row(Modifier.padding(start = IxlavikTheme.spacing.small), verticalAlignment = Alignment.CenterVertically) {
            Text(text, maxLines = 1)
            // The close button's look comes from the shared closeIcon content; only its click is
            // wired to onClose.
            IconButton(onClick = onClose, content = ComposableSingletonsCloseableChip.closeIcon)
        }
    }
}
