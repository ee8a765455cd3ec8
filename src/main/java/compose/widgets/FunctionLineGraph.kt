/*
 * Draws graphs of one or more functions y = f(x) over given x and y ranges, with labelled grid
 * lines and a hover line that marks each function's value under the pointer. FunctionLineGraph
 * stacks spacers over one plot area: the horizontal and vertical grid from gridLinePositions, one
 * drawLineModifier per GraphLine, and a hoverLine overlay on top. Each line modifier samples its
 * function at fixed pixel steps through DrawHelpers and starts a new path wherever the style
 * function returns a different style. One map of style functions, built per density, feeds both
 * the line drawing and the hover overlay. The hover overlay keeps the pointer x as Compose state;
 * pointer input sets it and drawing reads it, so pointer moves trigger a redraw.
 */
package compose.widgets

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import compose.utils.contains
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Arguments follow GraphProperties order: faint black grid lines, black labels, 4 dp label gaps,
 * at least 50 dp between horizontal and 80 dp between vertical lines, and toString labels. The
 * hover line is a black hairline with 4 dp dots, and its y labels have a white shadow.
 */
val DefaultGraphProperties = GraphProperties(
    Color.Black.copy(alpha = 0.2f),
    Color.Black,
    4.dp,
    4.dp,
    50.dp,
    80.dp,
    { it.toString() },
    { it.toString() },
    GraphHoverLineProperties(
        Dp.Hairline,
        Color.Black,
        4.dp,
        { it.toString() },
        { _, _, y -> y.toString() },
        Color.White,
    ),
)

/**
 * @param xLabelOffset the gap between a vertical grid line and its label
 * @param yLabelOffset the gap between a horizontal grid line and its label
 */
data class GraphProperties(
    val lineColor: Color,
    val labelColor: Color,
    val xLabelOffset: Dp,
    val yLabelOffset: Dp,
    val horizontalLinesMinDistance: Dp,
    val verticalLinesMinDistance: Dp,
    val xLabelFormatter: (Double) -> String,
    val yLabelFormatter: (Double) -> String,
    val hoverLineProperties: GraphHoverLineProperties,
)

/**
 * The line drawn at the hovered x, with a dot and a y label on each graph line.
 */
data class GraphHoverLineProperties(
    val width: Dp = Dp.Hairline,
    val color: Color,
    val circleRadius: Dp,
    val xFormatter: (Double) -> String,
    val yFormatter: (GraphLine, Double, Double) -> String,
    val textShadowColor: Color?,
)

/**
 * The graph of y = [value] (x), sampled every [samplingStepPx] pixels over [samplingRange] (the whole x range
 * when null). [lineStyleAtPoint] gives the style at each (x, x sampling step); a null style is not drawn.
 */
class GraphLine(
    val content: String,
    val value: (Double) -> Double,
    val samplingStepPx: Float = 1f,
    val lineStyleAtPoint: (Density) -> (Double, Double) -> LineStyle? = DefaultLineStyleAtPoint,
    val samplingRange: ClosedFloatingPointRange<Double>? = null,
)

/**
 * Converts between function values and pixels of a canvas of [size] showing [xRange] and [yRange].
 */
class DrawHelpers(
    private val xRange: ClosedFloatingPointRange<Double>,
    private val yRange: ClosedFloatingPointRange<Double>,
    private val line: GraphLine?,
    private val size: Size,
) {
    // Linear map onto 0..width: with xRange 0..10 and width 200, x = 2.5 gives 50 px; values
    // outside the range land outside the canvas.
    fun functionXToPx(x: Double): Double = (x - xRange.start) / xRange.getSize() * size.width
    fun xPxToFunction(px: Float): Double = xRange.start + px / size.width * xRange.getSize()
    // Screen y grows downwards, so the pixel is measured from the bottom: with yRange 0..5 and
    // height 100, px 20 gives 80 / 100 * 5 = 4.
    fun yPxToFunction(px: Float): Double = yRange.start + (size.height - px) / size.height * yRange.getSize()

    /** The y pixel of [line] at the x pixel [xPx]. */
    fun functionPx(xPx: Float): Float =
        (size.height - (line!!.value(xPxToFunction(xPx)) - yRange.start) / yRange.getSize() * size.height).toFloat()
}

/**
 * Ignores both arguments and returns one instance everywhere, so drawLineModifier never sees a
 * style change and builds a single path.
 */
fun FixedLineStyle(lineStyle: LineStyle): (Density) -> (Double, Double) -> LineStyle = {
    { _, _ -> lineStyle }
}

/**
 * Calls lineStyle once per density and returns that cached result for every point.
 */
inline fun FixedLineStyle(noinline lineStyle: (Density) -> LineStyle): (Density) -> (Double, Double) -> LineStyle = {
    lineStyle(it).let { lineStyleCache -> { _: Double, _: Double -> lineStyleCache } }
}

@Composable
fun FunctionLineGraph(
    modifier: Modifier,
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    properties: GraphProperties = DefaultGraphProperties,
    lines: List<GraphLine>,
) {
    val density = LocalDensity.current
    // GraphLine does not override equals, so each key is the line instance itself. The hover
    // overlay receives this same map, so it evaluates the same functions as the line drawing.
    val styleAtXByLine = remember(density, lines) {
        lines.associateWith { it.lineStyleAtPoint(density) }
    }
    // Chains one drawing modifier per line in list order, so later lines paint over earlier ones.
    // Each modifier is rebuilt when its line, either range or its style function changes.
    val lineModifier = lines.fold<GraphLine, Modifier>(Modifier) { acc, graphLine ->
        acc.then(
            remember(graphLine, xRange, yRange, styleAtXByLine[graphLine]!!) {
                Modifier.drawLineModifier(
                    xRange,
                    yRange,
                    graphLine,
                    styleAtXByLine[graphLine]!!
                )
            }
        )
    }
    Box(modifier) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer()
        ) {
            // Starts at x 0 so y labels fall in the left label column, while its top and bottom
            // insets match the plot so grid y positions line up with the curves.
            Spacer(
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = 0.dp,
                        top = HoverXLabelAreaHeight,
                        end = 0.dp,
                        bottom = XAxisLabelsWidth
                    )
                    .drawHorizontalLines(yRange, properties)
            )
            // Starts at the plot's left edge so x grid positions match the curves, and reaches the
            // bottom so x labels fall in the bottom strip.
            Spacer(
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = YAxisLabelsWidth,
                        top = HoverXLabelAreaHeight,
                        end = 0.dp,
                        bottom = 0.dp
                    )
                    .drawVerticalLines(xRange, properties)
            )

            // Clipping keeps samples that map outside the y range out of the label margins.
            Spacer(
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = YAxisLabelsWidth,
                        top = HoverXLabelAreaHeight,
                        end = 0.dp,
                        bottom = XAxisLabelsWidth
                    )
                    .clipToBounds()
                    .then(lineModifier)
            )
        }
        Box(Modifier.fillMaxSize()) {
            // Uses the plot insets, so the pointer x shares the curves' pixel coordinates.
            Spacer(
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = YAxisLabelsWidth,
                        top = HoverXLabelAreaHeight,
                        end = 0.dp,
                        bottom = XAxisLabelsWidth
                    )
                    .hoverLine(xRange, yRange, properties, lines, styleAtXByLine)
            )
        }
    }
}

private val YAxisLabelsWidth = 80.dp
/**
 * Used only as bottom padding, that is, as the height of the x label strip.
 */
private val XAxisLabelsWidth = 20.dp
private val HoverXLabelAreaHeight = 20.dp

private val DefaultLineStyle = LineStyle(Color.Blue, Stroke(1f))

private val DefaultLineStyleAtPoint = FixedLineStyle(DefaultLineStyle)

/**
 * Samples inside drawWithCache, so function values are computed only when size or inputs change;
 * each draw replays the cached paths.
 */
fun Modifier.drawLineModifier(
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    line: GraphLine,
    styleAtX: (Double, Double) -> LineStyle?
): Modifier = drawWithCache {
    val helpers = DrawHelpers(xRange, yRange, line, size)

    // Parallel lists: the path at index i is drawn with the style at index i.
    val paths = mutableListOf<Path>()
    val styles = mutableListOf<LineStyle?>()

    // Clamped to the visible width: with xRange 0..10 on 200 px and samplingRange 2..20, sampling
    // runs from 40 to 200 px.
    val samplingRange = line.samplingRange ?: xRange
    val samplingPxStart = max(0.0, helpers.functionXToPx(samplingRange.start))
    val samplingPxEnd = min(size.width.toDouble(), helpers.functionXToPx(samplingRange.endInclusive))

    val samplingStepPx = line.samplingStepPx
    // This is the x value at pixel samplingStepPx, that is, xRange.start plus one step's width,
    // and it becomes the style function's second argument.
    val samplingStepX = helpers.xPxToFunction(samplingStepPx)

    // Happens when samplingRange lies wholly outside xRange: samplingRange -5..-1 with xRange
    // 0..10 gives start 0 and end -20 px, so nothing is drawn.
    if (samplingPxStart > samplingPxEnd) {
        return@drawWithCache onDrawBehind {}
    }

    val startPx = samplingPxStart.toFloat()
    var currentPath = Path().also { paths.add(it) }
    var currentStyle = styleAtX(helpers.xPxToFunction(startPx), samplingStepX).also { styles.add(it) }
    currentPath.reset()
    currentPath.moveTo(startPx, helpers.functionPx(startPx))

    // Points run up to samplingPxEnd inclusive. A final partial step is dropped: from 0 with step
    // 1 and end 200.5, the last point is 200.
    var x = startPx + samplingStepPx
    while (x <= samplingPxEnd) {
        val y = helpers.functionPx(x)
        currentPath.lineTo(x, y)
        x += samplingStepPx

        // Looked up at the next pixel, so it governs the segment that will end there.
        val newStyle = styleAtX(helpers.xPxToFunction(x), samplingStepX)

        // A style change starts a new path segment at the last drawn point
        if (newStyle != currentStyle) {
            // With step 1 and a style change at pixel 10, the segment to 9 is on the old path. The
            // style looked up at 10 differs, so the new path starts at 9. The segment from 9 to 10
            // then takes the new style, with no gap. LineStyle's equals decides whether the style
            // counts as a change.
            currentPath = Path().also { paths.add(it) }
            currentStyle = newStyle.also { styles.add(it) }
            currentPath.moveTo(x - samplingStepPx, y)
        }
    }

    onDrawBehind {
        paths.forEachIndexed { index: Int, path: Path ->
            val style = styles[index] ?: return@forEachIndexed
            drawPath(
                path = path,
                brush = style.brush,
                style = style.drawStyle
            )
        }
    }
}

/**
 * The base step is the power of ten one below the range's magnitude, times the smallest multiple
 * from 1 to 10 that keeps minDistance. Example: range 0..250 on 500 px with minDistance 50 px
 * gives base 10 and 2 px per unit. Multiples 1 and 2 give 20 and 40 px and 3 gives 60, so the step
 * is 30. Inverted, the values 0, 30 … 240 sit at 500, 440 … 20 px.
 */
private fun CacheDrawScope.gridLinePositions(
    range: ClosedFloatingPointRange<Double>,
    canvasSize: Float,
    minDistance: Dp,
    invertedAxis: Boolean
): Sequence<Pair<Float, Double>> {
    val size = range.getSize()
    val scale = canvasSize / size
    val gridStepRounded = 10.0.pow(log10(size).roundToInt() - 1)
    // Smallest multiple of the base step that keeps grid lines at least minDistance apart
    val gridSuperStep = (1..10).firstOrNull { gridStepRounded * it * scale >= minDistance.toPx() } ?: 10
    // When no multiple reaches minDistance, 10 is used and lines may sit closer than requested.
    val gridStep = gridStepRounded * gridSuperStep
    val gridStepPx = (gridStep * scale).toFloat()
    // A zero pixel step would never leave the loop below.
    if (gridStepPx == 0f) return emptySequence()

    // First multiple of gridStep at or above start: for start -3 and step 2, ceil(-1.5) is -1,
    // giving -2.
    val firstGridlineValue = ceil(range.start / gridStep) * gridStep
    // Px position of the first grid line at or above range start, measured from the far edge on an inverted axis
    val firstGridlineValuePx = ((firstGridlineValue - range.start) * scale).let {
        (if (invertedAxis) canvasSize - it else it).toFloat()
    }

    // Iterated afresh on every draw. It ends once a rounded position leaves 0..canvasSize, since
    // positions move steadily away from the starting edge.
    return sequence {
        var gridValue = firstGridlineValue
        var gridValuePx = firstGridlineValuePx
        while ((gridValuePx.roundToInt() in 0..canvasSize.roundToInt())) {
            yield(gridValuePx to gridValue)
            gridValue += gridStep
            gridValuePx += if (invertedAxis) -gridStepPx else gridStepPx
        }
    }
}

@Composable
private fun Modifier.drawHorizontalLines(
    range: ClosedFloatingPointRange<Double>,
    props: GraphProperties
): Modifier {
    val textMeasure = rememberTextMeasurer(10)
    return drawWithCache {
        // Inverted, because values grow upwards while pixel y grows downwards.
        val gridLines = gridLinePositions(range, size.height, props.horizontalLinesMinDistance, true)
        val yLabelOffsetPx = props.yLabelOffset.roundToPx()
        onDrawBehind {
            gridLines.forEach { (y, yValue) ->
                drawLine(
                    color = props.lineColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y)
                )
                val label = props.yLabelFormatter(yValue)
                val layout = textMeasure.measure(label, softWrap = false, maxLines = 1)
                // The label's bottom sits yLabelOffset above its line, at the left edge.
                val topLeft = Offset(0f, y - yLabelOffsetPx - layout.size.height)
                val boundingBox = Rect(topLeft, layout.size.toSize())
                // A label failing the contains check against the spacer bounds is skipped, such as
                // one above a line near the top, but its line is still drawn.
                if (Rect(Offset.Zero, size).contains(boundingBox)) {
                    drawText(layout, topLeft = topLeft, color = props.labelColor)
                }
            }
        }
    }
}

@Composable
private fun Modifier.drawVerticalLines(
    range: ClosedFloatingPointRange<Double>,
    props: GraphProperties
): Modifier {
    val textMeasure = rememberTextMeasurer(10)
    return drawWithCache {
        val gridLines = gridLinePositions(range, size.width, props.verticalLinesMinDistance, false)
        val xLabelOffsetPx = props.xLabelOffset.roundToPx()
        onDrawBehind {
            gridLines.forEach { (x, xValue) ->
                drawLine(
                    color = props.lineColor,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height)
                )
                val label = props.xLabelFormatter(xValue)
                val layout = textMeasure.measure(label, softWrap = false, maxLines = 1)
                // Labels sit xLabelOffset right of the line, bottom-aligned in the strip below the
                // plot.
                val topLeft = Offset(
                    x = x + xLabelOffsetPx,
                    y = size.height - layout.size.height
                )
                val boundingBox = Rect(topLeft, layout.size.toSize())
                if (Rect(Offset.Zero, size).contains(boundingBox)) {
                    drawText(layout, topLeft = topLeft, color = props.labelColor)
                }
            }
        }
    }
}

@Composable
private fun Modifier.hoverLine(
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    properties: GraphProperties = DefaultGraphProperties,
    lines: List<GraphLine>,
    styleAtXByLine: Map<GraphLine, (Double, Double) -> LineStyle?>
): Modifier {
    val textMeasure = rememberTextMeasurer(10)
    // In this spacer's pixels; null hides all hover drawing.
    var selectedX by remember { mutableStateOf<Float?>(null) }
    return this
        .pointerInput(Unit) {
            awaitEachGesture {
                val event = awaitPointerEvent()
                // An Exit event clears the selection. Other events set it to the first change's x,
                // or to null when the event has no changes.
                selectedX = if (event.type == PointerEventType.Exit) {
                    null
                } else {
                    event.changes.firstOrNull()?.position?.x
                }
            }
        }
        .drawBehind {
            // Reading the state here makes this block redraw whenever selectedX changes.
            val localSelectedX = selectedX

            val yTextShadowStyle = properties.hoverLineProperties.textShadowColor?.let {
                SpanStyle(shadow = Shadow(color = it, offset = Offset(1f, 1f)))
            } ?: SpanStyle()

            if (localSelectedX != null) {
                val selectedXPx = localSelectedX
                val helper = DrawHelpers(xRange, yRange, null, size)
                val selectedXFunction = helper.xPxToFunction(selectedXPx)
                val xLabelLayout = textMeasure.measure(
                    text = properties.hoverLineProperties.xFormatter(selectedXFunction),
                    softWrap = false,
                    maxLines = 1,
                )
                // Centred on the hover line and lifted 1.2 label heights above the top, into the
                // HoverXLabelAreaHeight margin.
                drawText(
                    xLabelLayout,
                    properties.hoverLineProperties.color,
                    Offset(
                        selectedXPx - xLabelLayout.size.width / 2,
                        -xLabelLayout.size.height * 1.2f
                    )
                )

                drawLine(
                    properties.hoverLineProperties.color,
                    Offset(selectedXPx, 0f),
                    Offset(selectedXPx, size.height),
                    properties.hoverLineProperties.width.toPx()
                )

                lines.forEach { line ->
                    val style = styleAtXByLine[line]!!(selectedXFunction, 0.0) ?: return@forEach
                    val helper = DrawHelpers(xRange, yRange, line, size)
                    // Outside the line's sampling range no curve is drawn, so no dot is drawn
                    // either.
                    if (helper.xPxToFunction(selectedXPx) !in (line.samplingRange ?: xRange)) return@forEach

                    val pxY = helper.functionPx(selectedXPx)
                    // The round trip gives the function value at the hovered x, up to float
                    // rounding; yFormatter receives this value.
                    val yFunction = helper.yPxToFunction(pxY)
                    drawCircle(
                        style.brush,
                        properties.hoverLineProperties.circleRadius.toPx(),
                        Offset(selectedXPx, pxY)
                    )
                    val yLabelLayout = textMeasure.measure(
                        text = AnnotatedString(
                            properties.hoverLineProperties.yFormatter(line, selectedXFunction, yFunction),
                            spanStyle = yTextShadowStyle
                        ),
                        softWrap = false,
                        maxLines = 1,
                    )
                    // Placed a fifth of its height right of the line, with its bottom a fifth of
                    // its height above the dot.
                    drawText(
                        yLabelLayout,
                        style.brush,
                        Offset(
                            selectedXPx + yLabelLayout.size.height / 5,
                            pxY - yLabelLayout.size.height - yLabelLayout.size.height / 5
                        )
                    )
                }
            }
        }
}

/**
 * If start equals end this is zero, and the divisions in DrawHelpers and gridLinePositions give
 * infinite or NaN values.
 */
internal fun ClosedFloatingPointRange<Double>.getSize() = endInclusive - start
