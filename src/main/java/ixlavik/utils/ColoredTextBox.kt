package ixlavik.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import ixlavik.ui.IxlavikTheme

/**
 * A single line of [text] over a background that [backgroundDraw] draws.
 */
@Composable
fun ColoredTextBox(
    text: String,
    backgroundDraw: DrawScope.() -> Unit,
    textColor: Color,
    textStyle: TextStyle,
    textModifier: Modifier = Modifier,
    boxModifier: Modifier = Modifier,
) {
    Box(boxModifier.drawBehind(backgroundDraw), contentAlignment = Alignment.Center) {
        Text(text, textModifier, color = textColor, style = textStyle, maxLines = 1, overflow = TextOverflow.Clip)
    }
}

/**
 * A brush for a [ColoredTextBox] background of [color]: slightly lighter at the top than at the
 * bottom.
 */
@Composable
fun rememberColoredTextBoxBackgroundBrush(color: Color): Brush = remember(color) {
    Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.15f).compositeOver(color), color))
}

/**
 * Says that nothing matches what the user typed.
 */
@Composable
fun NoMatches() = Text("No matches", Modifier.padding(IxlavikTheme.spacing.small))
