/*
 * Pairs a brush with a draw style for drawing lines, by default a stroke of width 1.
 */
package compose.widgets

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Stroke

data class LineStyle(
    val brush: Brush,
    val drawStyle: DrawStyle = Stroke(width = 1f)
) {
    /**
     * Wraps a plain color in a SolidColor brush.
     */
    constructor(
        color: Color,
        drawStyle: DrawStyle = Stroke(width = 1f)
    ) : this(SolidColor(color), drawStyle)
}
