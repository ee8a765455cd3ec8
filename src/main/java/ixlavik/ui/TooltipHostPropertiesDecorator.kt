/*
 * Wraps tooltip content in a themed card: a Surface supplies shape, background, border and shadow,
 * then a text style and a padded, width-capped Box surround the caller's content.
 */
package ixlavik.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.utils.TooltipDecorator

internal object TooltipHostPropertiesDecorator : TooltipDecorator {

    @Composable
    override fun Decoration(content: @Composable () -> Unit) {

        val elevation = 6.dp
        val shape = IxlavikTheme.shapes.smallCorners
        val backgroundColor = IxlavikTheme.colors.tooltipBackground()
        // Dp.Hairline draws a one-pixel border at any screen density.
        val border = BorderStroke(Dp.Hairline, IxlavikTheme.colors.tooltipBorder())

        Surface(
            shape = shape,
            color = backgroundColor,
            border = border,
            elevation = elevation
        ) {

            // Text inside content uses this style unless it sets its own.
            ProvideTextStyle(IxlavikTheme.textStyles.tooltipRegular) {
                // Padding comes before widthIn, so maxTooltipWidth caps only the area inside the
                // padding, and the whole tooltip can be wider by the horizontal padding.
                Box(
                    Modifier
                        .padding(IxlavikTheme.spacing.tooltipContentPadding)
                        .widthIn(max = IxlavikTheme.sizes.maxTooltipWidth),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content()
                }
            }
        }
    }
}
