/*
 * Places a vertical scrollbar along the right edge of a box and builds scrolling helpers on it.
 * ContentWithScrollbar makes a scrollbar adapter from a ScrollState, draws the content and then
 * the full-height scrollbar, and gives the content a scope holding that same state. The public
 * VerticallyScrollableContent puts its content in a verticalScroll box driven by that state, so
 * the content and the scrollbar move together. ScrollShadow reads the same kind of state to draw
 * edge gradients.
 */
package compose.widgets

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex
import androidx.compose.ui.unit.dp

/**
 * The inner box takes the parent box's size, so the caller's alignment and fillMaxHeight apply to
 * the whole outer box rather than to the scrollbar's own size.
 */
@Composable
fun BoxScope.VerticalScrollbarInBox(
    modifier: Modifier = Modifier,
    adapter: ScrollbarAdapter,
    reverseLayout: Boolean = false,
    style: ScrollbarStyle = LocalScrollbarStyle.current,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) = Box(Modifier.matchParentSize()) {
    VerticalScrollbar(adapter, modifier, reverseLayout, style, interactionSource)
}

@Composable
private fun VerticallyScrollableContent(
    modifier: Modifier = Modifier,
    scrollbarAdapter: ScrollbarAdapter,
    content: @Composable BoxScope.() -> Unit
) = Box(modifier) {
    content()

    // Box draws its children in order, so the scrollbar is drawn after the content and sits on top
    // of it.
    VerticalScrollbarInBox(
        Modifier.align(Alignment.TopEnd).fillMaxHeight(),
        scrollbarAdapter
    )
}

/**
 * Nothing here applies verticalScroll, so the content must scroll with scope.scrollState itself,
 * or the scrollbar will not match it.
 */
@Composable
fun ContentWithScrollbar(
    modifier: Modifier = Modifier,
    state: ScrollState = rememberScrollState(),
    content: @Composable VerticallyScrollableBoxScope.() -> Unit
) = VerticallyScrollableContent(
    modifier = modifier,
    scrollbarAdapter = rememberScrollbarAdapter(state),
    content = {
        // Wrap the box scope together with the scroll state, recreated when either changes
        val scope = remember(this, state) { VerticallyScrollableBoxScope(this, state) }
        scope.content()
    }
)

@Composable
fun VerticallyScrollableContent(
    modifier: Modifier = Modifier,
    state: ScrollState = rememberScrollState(),
    content: @Composable BoxScope.() -> Unit
) = ContentWithScrollbar(modifier, state) {
    // scrollState is the scope's property, the same state the adapter was built from.
    Box(Modifier.verticalScroll(scrollState)) { content() }
}

/**
 * The scope of [ContentWithScrollbar]'s content: its box, and the [scrollState] that the content
 * should scroll with.
 */
class VerticallyScrollableBoxScope(
    boxScope: BoxScope,
    val scrollState: ScrollState
) : BoxScope by boxScope

/**
 * Shadows at the top and the bottom edge of the box, shown while [scrollState] can scroll that way.
 */
@Composable
fun BoxScope.ScrollShadow(scrollState: ScrollState, topShadow: Boolean, bottomShadow: Boolean) {
    @Composable
    fun Shadow(show: Boolean, alignment: Alignment, colors: List<Color>) {
        // zIndex 1 keeps the 6 dp strip above siblings that are drawn later in the same box.
        if (show) Box(Modifier.align(alignment).zIndex(1f).fillMaxWidth().height(6.dp).background(Brush.verticalGradient(colors)))
    }
    val shadow = Color.Black.copy(alpha = 0.15f)
    // The top shadow shows only once the content has scrolled down from its start, that is, when
    // canScrollBackward is true.
    Shadow(topShadow && scrollState.canScrollBackward, Alignment.TopCenter, listOf(shadow, Color.Transparent))
    // The gradient runs from transparent to shadow, so it is darkest at the bottom edge.
    Shadow(bottomShadow && scrollState.canScrollForward, Alignment.BottomCenter, listOf(Color.Transparent, shadow))
}
