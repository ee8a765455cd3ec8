/*
 * Lays out a row of clickable tabs above a single content box, and keeps no state of its own. The
 * caller owns the selected index and changes it in onPageSelected. Pages are registered by running
 * the non-composable content lambda against a scope that appends to a local list. Each page's
 * index is therefore its position among the page calls.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Each page call appends one tab and one body. Its index follows the order of the calls.
 */
interface TabbedBoxScope {
    /**
     * Adds a page; [tab] draws its tab, given whether the page is selected.
     */
    fun page(tab: @Composable (Boolean) -> Unit, content: @Composable BoxScope.() -> Unit)
}

/**
 * A row of tabs above a box showing the selected page. The selected tab has [shape] and
 * [backgroundColor], like the box.
 */
@Composable
fun TabbedBox(
    selectedPage: Int,
    onPageSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.small,
    backgroundColor: Color = MaterialTheme.colors.surface,
    content: TabbedBoxScope.() -> Unit
) {
    // The list is rebuilt on every composition and not remembered, so pages the caller adds or
    // drops appear at the next recomposition.
    val pages = mutableListOf<Pair<@Composable (Boolean) -> Unit, @Composable BoxScope.() -> Unit>>()
    object : TabbedBoxScope {
        override fun page(tab: @Composable (Boolean) -> Unit, content: @Composable BoxScope.() -> Unit) {
            pages.add(tab to content)
        }
    }.content()
    Column(modifier) {
        Row {
            pages.forEachIndexed { index, (tab, _) ->
                val isSelected = index == selectedPage
                // Every tab is clipped to shape, but only the selected one gets the background.
                // Clicking any tab, the selected one included, reports its index.
                Box(
                    Modifier
                        .clip(shape)
                        .background(if (isSelected) backgroundColor else Color.Transparent)
                        .clickable { onPageSelected(index) }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    // The tab receives whether it is selected and may ignore it.
                    tab(isSelected)
                }
            }
        }
        Box(contentModifier.background(backgroundColor)) {
            // An index outside the pages leaves the box empty and no tab highlighted. For example,
            // index 7 with seven pages (0 to 6). Only the selected page's body is composed.
            pages.getOrNull(selectedPage)?.second?.invoke(this)
        }
    }
}
