/*
 * Builds a desktop window for the widget gallery and supplies small composable pieces for it:
 * tooltip labels and full-size colored boxes. The entry point opens one 700 by 640 dp window,
 * applies MaterialTheme, and composes WidgetGallery inside TooltipHost.
 */
package compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.singleWindowApplication
import compose.utils.TooltipHost

// Composable lambdas used by the widget gallery: tooltip labels and colored box
// demos for red, green, blue and yellow.
internal val redBoxTooltipLambda: @Composable () -> Unit = { TextTooltip("Red Box") }
/**
 * Each box fills all the space its parent allows, so its visible size comes from the container it
 * is placed in.
 */
internal val redBoxLambda: @Composable () -> Unit =
    { Box(modifier = Modifier.fillMaxSize().background(Color.Red)) }

internal val greenBoxTooltipLambda: @Composable () -> Unit = { TextTooltip("Green Box") }
internal val greenBoxLambda: @Composable () -> Unit =
    { Box(modifier = Modifier.fillMaxSize().background(Color.Green)) }

internal val blueBoxTooltipLambda: @Composable () -> Unit = { TextTooltip("Blue Box") }
internal val blueBoxLambda: @Composable () -> Unit =
    { Box(modifier = Modifier.fillMaxSize().background(Color.Blue)) }

internal val yellowBoxTooltipLambda: @Composable () -> Unit = { TextTooltip("Yellow Box") }
/**
 * Only the yellow box is given alpha 0.8, so content beneath it shows through; the red, green and
 * blue boxes are opaque.
 */
internal val yellowBoxLambda: @Composable () -> Unit =
    { Box(modifier = Modifier.fillMaxSize().background(Color.Yellow.copy(alpha = 0.8f))) }

/**
 * Opens the widget gallery in a window.
 */
fun main() = singleWindowApplication(title = "Widget Gallery", state = WindowState(size = DpSize(700.dp, 640.dp))) {
    // Because the theme is outermost, TooltipHost and the gallery inside it read Material colors
    // and typography from it.
    MaterialTheme {
        TooltipHost { WidgetGallery() }
    }
}
