package compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Composable lambdas used by the widget gallery: tooltip labels and colored box
// demos for red, green, blue and yellow.
private val redBoxTooltipLambda: @Composable () -> Unit = { TextTooltip("Red Box") }
/**
 * Fills whatever size its caller's constraints allow. Being top-level vals, these lambdas are the
 * same instance on every use.
 */
private val redBoxLambda: @Composable () -> Unit =
    { Box(modifier = Modifier.fillMaxSize().background(Color.Red)) }

private val greenBoxTooltipLambda: @Composable () -> Unit = { TextTooltip("Green Box") }
private val greenBoxLambda: @Composable () -> Unit =
    { Box(modifier = Modifier.fillMaxSize().background(Color.Green)) }

private val blueBoxTooltipLambda: @Composable () -> Unit = { TextTooltip("Blue Box") }
private val blueBoxLambda: @Composable () -> Unit =
    { Box(modifier = Modifier.fillMaxSize().background(Color.Blue)) }

private val yellowBoxTooltipLambda: @Composable () -> Unit = { TextTooltip("Yellow Box") }
/**
 * Unlike the other boxes, yellow is drawn at 80% opacity, so content beneath it shows through.
 */
private val yellowBoxLambda: @Composable () -> Unit =
    { Box(modifier = Modifier.fillMaxSize().background(Color.Yellow.copy(alpha = 0.8f))) }
