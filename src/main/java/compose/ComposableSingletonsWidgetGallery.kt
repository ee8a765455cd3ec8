/*
 * Compose lambdas kept as values in a singleton, used as ready-made content for the widget
 * gallery: a bold table header, a number tree that expands on demand, a height-capped suggestions
 * container, a single-line text field, a tooltip demo page, and fixed text labels and pages. Each
 * value has a composable function type, so it can be passed wherever a slot of that type is
 * expected. The number tree keeps its TreeListState and its child-building lambda in remember, so
 * both keep the same instance across recompositions. The tooltip page lays out four 100 dp boxes
 * in each of two rows: the first row wraps them in TooltipArea, the second uses the tooltip
 * modifier.
 */
package compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import compose.utils.EasyTooltipPlacement
import compose.utils.HSpacer
import compose.utils.VSpacer
import compose.utils.requestFocusWhenMousePressed
import compose.utils.tooltip
import compose.widgets.HeaderRowScope
import compose.widgets.TreeList
import compose.widgets.TreeListNode
import compose.widgets.TreeListState
import compose.widgets.VerticallyScrollableBoxScope
import compose.widgets.expandCollapseWithKeys
import compose.widgets.moveSelectionWithKeys

object ComposableSingletonsWidgetGallery {
    /**
     * Runs inside the HeaderRowScope it receives, so TextCell resolves against that scope.
     */
    internal val tableHeaderCells: @Composable (HeaderRowScope) -> Unit = { rowScope ->
        with(rowScope) {
            // Provides a bold LocalTextStyle for everything composed inside this block, so all six
            // header cells share it without passing a style to each cell.
            CompositionLocalProvider(LocalTextStyle provides TextStyle(fontWeight = FontWeight.Bold)) {
                // Cells are addressed by index 0 through 5, in left-to-right order.
                TextCell(0, "No.")
                TextCell(1, "Name")
                TextCell(2, "Age")
                TextCell(3, "Net Worth")
                TextCell(4, "Nationality")
                TextCell(5, "Source of wealth")
            }
        }
    }

    internal val numberTree: @Composable (VerticallyScrollableBoxScope) -> Unit = { boxScope ->
        with(boxScope) {
            // A node belongs under this one when its number starts with this node's digits
            val state = remember { TreeListState<Int> {
                // The receiver's value is the candidate parent's number, and it is the node being
                // tested.
                val thisNumber = value
                val itNumber = when (it) {
                    is TreeListNode.Inner -> it.value
                    is TreeListNode.Leaf -> it.value
                }
                // Compares decimal strings. With this node 12, node 123 gives
                // "123".startsWith("12") true and node 13 gives false. A node also matches itself,
                // because 12 starts with "12".
                itNumber.toString().startsWith(thisNumber.toString()) } }

            // Roots are 1 to 9. Every number in the tree uses only the digits 1 to 9, because each
            // child appends one such digit.
            TreeList(
                state = state,
                nodes = (1..9).map { TreeListNode.Inner(it) },
                getNodesForParent = remember { { parent: Int -> (1..9).map {
                        // Three-digit parents are at most 999, so they still get inner children.
                        // Four-digit parents are at least 1111, so they get leaves. For example,
                        // 999 yields inner nodes 9991 to 9999, and 1234 yields leaves 12341 to
                        // 12349.
                        if(parent > 1000) TreeListNode.Leaf(parent * 10 + it)
                        else TreeListNode.Inner(parent * 10 + it)
                    } } },
                inner = { inner, level, isExpanded ->
                    TreeListitem(state, inner, inner.value, level, isExpanded)
                },
                leaf = { leaf, level ->
                    TreeListitem(state, leaf, leaf.value, level)
                },
                modifier = Modifier
                    .verticalScroll(scrollState)
                    .requestFocusWhenMousePressed()
                    .moveSelectionWithKeys(state, remember { { 9 } })
                    .expandCollapseWithKeys(state)
            )
        }
    }

    /**
     * Ignores the list of matches and only caps the content at 280 dp tall, leaving layout and
     * scrolling to the content it wraps.
     */
    internal val heightLimitedSuggestionsContainer: @Composable (List<String>, @Composable (Modifier) -> Unit) -> Unit = { matches, content ->
        content(Modifier.heightIn(max = 280.dp))
    }

    /**
     * Passes value, change callback and modifier through unchanged, and adds only single-line
     * input with autocorrect turned off.
     */
    internal val singleLineTextField: @Composable (TextFieldValue, (TextFieldValue) -> Unit, Modifier) -> Unit = { value, onValueChange, modifier ->
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false
            ),
            singleLine = true
        )
    }

    // Tooltip demonstration page of the widget gallery.
    @OptIn(ExperimentalFoundationApi::class)
    val widgetGalleryTooltipPage: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(top = 60.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // Section title, centered in the column, with 24 dp below it before the row of boxes.
            Text("TooltipArea",
                modifier = Modifier.align(Alignment.CenterHorizontally)
                    .padding(bottom = 24.dp),
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
            )
            // Row children are packed from the start, so the horizontal spacers alone decide where
            // each box sits.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                HSpacer(100.dp)
                // Red and green use ComponentRect placement, which positions the tooltip relative
                // to the box's bounds.
                TooltipArea(
                    tooltip = redBoxTooltipLambda,
                    modifier = Modifier.size(100.dp),
                    tooltipPlacement = TooltipPlacement.ComponentRect(),
                    content = redBoxLambda
                )
                // Only red and green have a gap between them. Green, blue and yellow follow each
                // other with no spacer.
                HSpacer(20.dp)
                TooltipArea(
                    tooltip = greenBoxTooltipLambda,
                    modifier = Modifier.size(100.dp),
                    tooltipPlacement = TooltipPlacement.ComponentRect(),
                    content = greenBoxLambda
                )
                // Blue and yellow give no placement, so TooltipArea's default placement applies.
                TooltipArea(
                    tooltip = blueBoxTooltipLambda,
                    modifier = Modifier.size(100.dp),
                    content = blueBoxLambda
                )
                // The -25 dp offset moves yellow back over the right quarter of blue, so the two
                // boxes overlap.
                TooltipArea(
                    tooltip = yellowBoxTooltipLambda,
                    modifier = Modifier.size(100.dp).offset(x=(-25).dp),
                    content = yellowBoxLambda
                )
            }

            // Easy Tooltip Example Box
            VSpacer(100.dp)
            // Second section, built like the first so the two tooltip approaches line up for
            // comparison.
            Text("Easy Tooltip",
                modifier = Modifier.align(Alignment.CenterHorizontally)
                    .padding(bottom = 24.dp),
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                HSpacer(100.dp)
                // Here the tooltip is a modifier on a plain Box, not a wrapping TooltipArea.
                Box(modifier = Modifier
                    .size(100.dp)
                    .background(Color.Red)
                    .tooltip("Red Box",
                        placement = EasyTooltipPlacement.ElementBottomCenter())
                )
                HSpacer(20.dp)

                // Green sits directly after red's 20 dp gap, as in the first row.
                Box(modifier = Modifier.size(100.dp).background(Color.Green)
                    .tooltip("Green Box",
                        placement = EasyTooltipPlacement.ElementBottomCenter())
                )

                // No placement argument, so the tooltip modifier's default placement applies.
                Box(modifier = Modifier.size(100.dp).background(Color.Blue)
                    .tooltip("Blue Box"))

                // The offset comes before background, so the yellow fill is drawn at the shifted
                // position over blue. An alpha of 0.8 lets the overlapped part of blue show
                // through.
                Box(modifier = Modifier.size(100.dp).offset(x=(-25).dp).background(Color.Yellow.copy(alpha = 0.8F))
                    .tooltip("Yellow Box"))
            }
        }
    }

    // Text items of the widget gallery.
    private val item1Label: @Composable (Boolean) -> Unit = { isExpanded ->
        Text("Item 1")
    }

    /**
     * The isExpanded flag is accepted but unused, so the label looks the same whether expanded or
     * collapsed.
     */
    private val item2Label: @Composable (Boolean) -> Unit = { isExpanded ->
        Text("Item 2")
    }

    /**
     * Same shape as the other item labels: a fixed text that ignores its Boolean parameter.
     */
    private val item3Label: @Composable (Boolean) -> Unit = { isExpanded ->
        Text("Item 3")
    }

    /**
     * Shows the same "Item 1" label as item1Label.
     */
    private val repeatedItem1Label: @Composable (Boolean) -> Unit = { isExpanded ->
        Text("Item 1")
    }

    // Tab labels and page bodies of the "Page 1" and "Page 2" samples.
    private var page1Tab: @Composable (Boolean) -> Unit =
        {
            Text("Page 1", maxLines = 1, style = LocalTextStyle.current)
        }

    /**
     * Receives BoxScope, so align centers the text within the page's box.
     */
    private var page1Content: @Composable BoxScope.() -> Unit =
        {
            Text("Page 1", modifier = Modifier.align(Alignment.Center), style = LocalTextStyle.current)
        }

    /**
     * The Boolean argument is unused. maxLines = 1 keeps the tab label on one line.
     */
    private var page2Tab: @Composable (Boolean) -> Unit =
        {
            Text("Page 2", maxLines = 1, style = LocalTextStyle.current)
        }

    /**
     * Mirrors page1Content. Passing LocalTextStyle.current matches Text's default style.
     */
    private var page2Content: @Composable BoxScope.() -> Unit =
        {
            Text("Page 2", modifier = Modifier.align(Alignment.Center), style = LocalTextStyle.current)
        }
}
