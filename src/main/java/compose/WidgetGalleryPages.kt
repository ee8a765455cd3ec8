/*
 * Builds a demo screen: a tabbed box with seven pages (three plain text pages, tooltips, a table
 * header, a scrollable number tree and an auto-suggest field), plus a tooltip surface and a
 * tree-row composable. WidgetGallery owns the selected-page index and gives TabbedBox both the
 * value and its setter. TabbedBox collects the pages each time it composes and shows only the
 * selected one. TreeListitem reads and changes selection and expansion only through the
 * TreeListState it is passed.
 */
package compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import compose.input.onMousePress
import compose.utils.SelectableBox
import compose.widgets.AutoSuggestTextField
import compose.widgets.ContentWithScrollbar
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.TabbedBox
import compose.widgets.TreeListNode
import compose.widgets.TreeListState

/**
 * TabbedBox composes only the selected page's body, so anything remembered inside a page is
 * dropped when another tab is chosen. For example, the text typed on the auto-suggest page is
 * lost.
 */
@Composable
fun WidgetGallery() {
    // The selection lives here and TabbedBox changes it only through the setter below. remember
    // keeps it across recompositions, starting at 0.
    var selectedPage by remember { mutableIntStateOf(0) }

    // The first two arguments are the index and its setter. The padding surrounds tabs and content
    // together, while the 600x480 size applies to the content box only. The shape rounds just the
    // top corners and TabbedBox clips only the tabs with it, so the content box is drawn square in
    // the same grey.
    TabbedBox(
            selectedPage,
            { selectedPage = it },
            Modifier.padding(24.dp),
            Modifier.size(600.dp, 480.dp),
            shape = RoundedCornerShape(8.dp, 8.dp),
            backgroundColor = Color.LightGray
        ) {
            // The first lambda is a one-line label; the trailing lambda is the page body, centred
            // through its scope's align modifier.
            page({ Text(text = "Page 1", maxLines = 1) }) {
                Text(text = "Page 1", modifier = Modifier.align(Alignment.Center))
            }
            page({ Text(text = "Page 2", maxLines = 1) }) {
                Text(text = "Page 2", modifier = Modifier.align(Alignment.Center))
            }
            page({ Text(text = "Page 3", maxLines = 1) }) {
                Text(text = "Page 3", modifier = Modifier.align(Alignment.Center))
            }
            page({ Text(text = "Tooltips", maxLines = 1) }) {
                ComposableSingletonsWidgetGallery.widgetGalleryTooltipPage()
            }
            page({ Text(text = "Table", maxLines = 1) }) {
                // Only a header row is drawn. Its six cells line up in columns adding up to 530dp,
                // inset 8dp on every side.
                SimpleGridHeaderRow(listOf(40.dp, 120.dp, 40.dp, 90.dp, 100.dp, 140.dp), Modifier.padding(8.dp)) {
                    ComposableSingletonsWidgetGallery.tableHeaderCells(this)
                }
            }
            page({ Text(text = "Tree", maxLines = 1) }) {
                // The tree fills the whole page, so the scrollbar runs along the page's full
                // height.
                ContentWithScrollbar(Modifier.fillMaxSize()) { ComposableSingletonsWidgetGallery.numberTree(this) }
            }
            // The suggestions are the first 50 matches in ascending order. Typing "12" gives 12,
            // then 120 to 129, then 1200 to 1238. Clearing the field to an empty text matches
            // every number and gives 1 to 50.
            page({ Text(text = "Auto-suggest", maxLines = 1) }) {
                // Suggests the numbers of the tree page that start with the typed digits
                AutoSuggestTextField(
                    autoSuggest = { text -> (1..9999).map { it.toString() }.filter { it.startsWith(text) }.take(50) },
                    convertToName = { it },
                    onValueChange = {},
                    onSuggestionChosen = { _, _ -> },
                    textFieldWidget = ComposableSingletonsWidgetGallery.singleLineTextField,
                    modifier = Modifier.padding(24.dp).width(240.dp),
                    suggestionsContainer = ComposableSingletonsWidgetGallery.heightLimitedSuggestionsContainer,
                )
            }
        }
}

/**
 * The tooltip of the gallery's TooltipArea boxes.
 */
@Composable
fun TextTooltip(text: String) = Surface(shape = RoundedCornerShape(4.dp), elevation = 4.dp) {
    // The padding sits inside the Surface, so the rounded, elevated background reaches 8dp beyond
    // the text at the sides and 4dp above and below.
    Text(text, Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
}

/**
 * A row of the gallery's tree list: an expand arrow for inner nodes, then the value, indented by level.
 */
@Composable
internal fun TreeListitem(
    state: TreeListState<Int>,
    node: TreeListNode<Int>,
    value: Int,
    level: Int,
    isExpanded: Boolean = false
) = SelectableBox(
    isSelected = state.selectedNode == node,
    modifier = Modifier.fillMaxWidth().onMousePress { state.selectNode(node) }
) {
    // Each level indents by 16dp plus a 4dp base. A node at level 2 starts 36dp in.
    Row(Modifier.padding(start = (level * 16 + 4).dp, top = 2.dp, bottom = 2.dp)) {
        // A leaf gets an empty arrow, but the fixed 16dp width on the next line still keeps its
        // value aligned with its siblings.
        val arrow = if (node is TreeListNode.Leaf) "" else if (isExpanded) "\u25BE" else "\u25B8"
        // The click asks for the opposite of isExpanded. The caller must pass the node's real
        // expansion, because with the default false every click asks to expand.
        Text(arrow, Modifier.width(16.dp).clickable { state.setExpanded(node, !isExpanded) })
        Text(value.toString())
    }
}
