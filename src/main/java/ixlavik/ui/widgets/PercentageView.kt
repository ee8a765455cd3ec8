/*
 * Renders a fraction as a percentage label over a horizontal bar whose filled part grows with the
 * fraction, with optional animation. Label and bar both read the same displayed value, so they
 * stay in step while animating.
 */
package ixlavik.ui.widgets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import eve.data.fractionAsPercentage
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.ColoredTextBox
import ixlavik.utils.rememberColoredTextBoxBackgroundBrush

/**
 * value is a fraction: 0.25 shows as a percentage through fractionAsPercentage with the given
 * decimals, and fills a quarter of the bar.
 */
@Composable
fun PercentageView(
	modifier: Modifier = Modifier,
	value: Float,
	decimals: Int,
	animate: Boolean = true,
	colors: PercentageViewColors,
) {
	// Throws IllegalArgumentException for NaN or infinity before anything is composed or drawn.
	require(!value.isNaN() && !value.isInfinite()) { "Illegal value: $value" }
	
	// When animating, a new value tweens from the current displayed value, and every frame reads
	// that intermediate value.
	val displayedValue = if (animate) animateFloatAsState(value, tween()).value else value
	
	val filledBrush = rememberColoredTextBoxBackgroundBrush(colors.filled)
	
	// The filled rectangle is displayedValue times the box width, capped at the full width, so 1.5
	// fills the whole bar.
	ColoredTextBox(
		// Values above 999% are shown as a capped label
		text = displayedValue.toDouble().let {
			// The check runs on the fraction, where 9.99 corresponds to 999%, so 9.995 gets the
			// capped label.
			if (it > 9.99) {
				">999%"
			}
			else {
				it.fractionAsPercentage(decimals)
			}
		},
		backgroundDraw = {
			drawRect(colors.unfilled)
			
			val width = (displayedValue * size.width).coerceAtMost(size.width)
			val height = size.height
			drawRect(
				brush = filledBrush,
				topLeft = Offset.Zero,
				size = Size(width, height)
			)
		},
		
		textColor = colors.textColor,
		textStyle = IxlavikTheme.textStyles.percentageView,
		
		textModifier = Modifier
			.padding(IxlavikTheme.spacing.xxsmall)
			.fillMaxWidth(),
		boxModifier = modifier,
	)
}

/**
 * The colours of a [PercentageView]: of its filled and unfilled parts, and of its text.
 */
@Immutable
class PercentageViewColors(val filled: Color, val unfilled: Color, val textColor: Color)
