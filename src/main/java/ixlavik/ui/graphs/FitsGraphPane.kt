package ixlavik.ui.graphs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.widgets.AutoSuggestTextField
import compose.widgets.ConstrainedDecimalDoubleConverter
import compose.widgets.FunctionLineGraph
import compose.widgets.GraphHoverLineProperties
import compose.widgets.GraphLine
import compose.widgets.GraphProperties
import compose.widgets.GridScope
import compose.widgets.IconButton
import compose.widgets.LineStyle
import compose.widgets.SimpleGrid
import compose.widgets.TextFieldProvider
import compose.widgets.ValueTextField
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.base
import ixlavik.ui.edgeMargins

/**
 * Something a graph draws a line for: a fit, or a virtual one whose values the user sets.
 */
interface GraphSource {
    val name: String
    val color: Color
}

/**
 * A fit drawn in a graph, in [color].
 */
class GraphFit(val fitHandle: FitHandle, val fit: Fit, override val color: Color) : Locker {
    override val name: String
        get() = fitHandle.name

    override val scanResolution: Double
        get() = fit.targeting.scanResolution.doubleValue
}

/**
 * The colours of the lines, given to the graph's sources in turn.
 */
internal val GraphColors = listOf(
    Color(0xFF2F7ED8), Color(0xFFE4572E), Color(0xFF29A35A), Color(0xFF9C4DCC),
    Color(0xFFE0A500), Color(0xFF17A2B8), Color(0xFFD6336C), Color(0xFF7A7A7A),
)

/**
 * The style of a graph's line in [color].
 */
fun defaultLineStyle(color: Color) = LineStyle(color, Stroke(width = 2f))

/**
 * A line of [source], of the function [value], sampled every two pixels.
 */
internal fun sourceLine(source: GraphSource, value: (Double) -> Double) =
    GraphLine(source.name, value, 2f, lineStyleAtPoint = { val style = defaultLineStyle(source.color); { _, _ -> style } })

/**
 * The highest value of the lines from 0 to [maxX] (sampled at every hundredth), or 1 if none is positive.
 */
internal fun List<GraphLine>.highestValue(maxX: Double): Double =
    maxOfOrNull { line -> (0..100).maxOf { line.value(maxX * it / 100) } }?.takeIf { it > 0 } ?: 1.0

/**
 * The graph of [lines] over [xRange] and [yRange], its axes labelled by [xFormatter] and [yFormatter], in the
 * colours of the theme.
 */
@Composable
fun BasicGraph(
    modifier: Modifier,
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    xFormatter: (Double) -> String,
    yFormatter: (Double) -> String,
    lines: List<GraphLine>,
) {
    val colors = IxlavikTheme.colors.base()
    val properties = remember(colors, xFormatter, yFormatter) {
        GraphProperties(
            lineColor = colors.content.copy(alpha = 0.15f),
            labelColor = colors.content.copy(alpha = 0.7f),
            xLabelOffset = 4.dp,
            yLabelOffset = 4.dp,
            horizontalLinesMinDistance = 50.dp,
            verticalLinesMinDistance = 80.dp,
            xLabelFormatter = xFormatter,
            yLabelFormatter = yFormatter,
            hoverLineProperties = GraphHoverLineProperties(
                color = colors.content,
                circleRadius = 4.dp,
                xFormatter = xFormatter,
                yFormatter = { line, _, y -> "${line.content}: ${yFormatter(y)}" },
                textShadowColor = colors.background,
            ),
        )
    }
    FunctionLineGraph(modifier.padding(IxlavikTheme.spacing.small), xRange, yRange, properties, lines)
}

/**
 * The handles of a graph pane's fits, starting with [initialFitHandles].
 */
@Composable
internal fun rememberGraphFits(initialFitHandles: List<FitHandle>): MutableList<FitHandle> =
    remember { mutableStateListOf<FitHandle>().apply { addAll(initialFitHandles) } }

/**
 * The [GraphFit]s of [handles] (but those of deleted fits), each in the colour of its place.
 */
internal fun graphFits(handles: List<FitHandle>): List<GraphFit> {
    val fits = IxlavikContext.fits
    return handles.filter { it in fits.handles }.mapIndexed { index, handle ->
        GraphFit(handle, fits.engineFitOf(handle), GraphColors[index % GraphColors.size])
    }
}

/**
 * A graph pane of fits: the list of fits the user chooses, starting with [initialFitHandle], and the graph's
 * [options], above the [graph] of the fits.
 */
@Composable
fun FitsGraphPane(
    initialFitHandle: FitHandle?,
    options: (@Composable ColumnScope.() -> Unit)? = null,
    graph: @Composable (fits: List<GraphFit>, modifier: Modifier) -> Unit,
) {
    val handles = rememberGraphFits(listOfNotNull(initialFitHandle))
    val fits = graphFits(handles)
    GraphPane(
        sources = { GraphSourcesList(fits, handles) },
        options = options,
        graph = { graph(fits, it) }
    )
}

/**
 * The layout of a graph pane: the lists of sources and the options above the graph.
 */
@Composable
internal fun GraphPane(
    sources: @Composable ColumnScope.() -> Unit,
    options: (@Composable ColumnScope.() -> Unit)? = null,
    graph: @Composable (Modifier) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(IxlavikTheme.spacing.edgeMargins)) {
        Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxlarge)) {
            Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small), content = sources)
            if (options != null) Column(content = options)
        }
        graph(Modifier.fillMaxWidth().weight(1f))
    }
}

/**
 * The width of a graph's options that are fields.
 */
internal val OptionWidth = 220.dp

private val SourceNameColumnWidth = 260.dp
private val RemoveColumnWidth = 32.dp

/**
 * The list of a graph's sources: [fits] (whose handles [handles] holds) and [otherSources], each in its colour,
 * with the cells [rowInfoCells] puts in the info columns of [infoColumnWidths]; the fits can be removed, and the
 * last row adds a fit.
 */
@Composable
internal fun GraphSourcesList(
    fits: List<GraphFit>,
    handles: MutableList<FitHandle>,
    otherSources: List<GraphSource> = emptyList(),
    title: String? = null,
    infoColumnWidths: List<Dp> = emptyList(),
    infoHeader: (@Composable () -> Unit)? = null,
    rowInfoCells: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = ComposableSingletonsGraphsWindow.noRowInfoCells,
) {
    val fitLabel = ComposableSingletonsGraphsWindow.fitLabel
    val columnWidths = listOf(SourceNameColumnWidth) + infoColumnWidths + RemoveColumnWidth
    if ((title != null) || (infoHeader != null)) {
        Row {
            Box(Modifier.width(SourceNameColumnWidth)) { if (title != null) Text(title, style = IxlavikTheme.textStyles.caption) }
            if (infoHeader != null) Box(Modifier.width(infoColumnWidths.sum())) { infoHeader() }
        }
    }
    val sources = otherSources + fits
    SimpleGrid(columnWidths) {
        sources.forEachIndexed { index, source ->
            row(index) {
                cell(0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.padding(end = IxlavikTheme.spacing.small).size(10.dp).background(source.color))
                        if (source is GraphFit) fitLabel(source.fitHandle, source.name) else Text(source.name, maxLines = 1)
                    }
                }
                rowInfoCells(source, 1)
                if (source is GraphFit) {
                    cell(columnWidths.lastIndex) {
                        IconButton(onClick = { handles.remove(source.fitHandle) }) { Icons.Remove() }
                    }
                }
            }
        }
        row(sources.size) {
            cell(0) {
                val cellScope = this
                // Made anew, empty, once a fit is added
                key(handles.size) {
                    AutoSuggestTextField(
                        autoSuggest = { query -> IxlavikContext.fits.search(query).filter { it !in handles } },
                        convertToName = { it.name },
                        onValueChange = { },
                        onSuggestionChosen = { handle, _ -> handles.add(handle) },
                        textFieldWidget = { value, onValueChange, modifier ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                if (value.text.isEmpty()) ComposableSingletonsGraphsWindow.addFitPlaceholder(cellScope)
                                BasicTextField(
                                    value = value,
                                    onValueChange = onValueChange,
                                    modifier = modifier,
                                    singleLine = true,
                                    textStyle = LocalTextStyle.current.copy(color = LocalContentColor.current),
                                    cursorBrush = SolidColor(LocalContentColor.current),
                                )
                            }
                        },
                        suggestedItemContent = fitLabel,
                    )
                }
            }
        }
    }
}

private fun List<Dp>.sum() = fold(0.dp, Dp::plus)

/**
 * A text field editing the number in [state]; only numbers [isLegal] accepts are set.
 */
@Composable
internal fun NumberField(label: String, state: MutableState<Double>, isLegal: (Double) -> Boolean = { it >= 0 }) {
    ValueTextField(
        value = state.value,
        onValueChange = { if (it != null) state.value = it },
        stringConverter = remember { ConstrainedDecimalDoubleConverter(2, isLegal) },
        textFieldProvider = remember {
            object : TextFieldProvider<Double> {
                @Composable
                override fun textField(text: String, onTextChange: (String) -> Unit, value: Double?, isError: Boolean, modifier: Modifier) {
                    IxlavikTheme.TextField(text, onTextChange, modifier.width(OptionWidth), label = { Text(label) }, isError = isError, singleLine = true)
                }
            }
        }
    )
}
