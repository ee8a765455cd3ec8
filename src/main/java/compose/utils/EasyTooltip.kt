package compose.utils

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import kotlinx.coroutines.flow.collectLatest

/**
 * Composition local conveying a [TooltipHost] instance.
 */
internal val LocalTooltipHost: ProvidableCompositionLocal<TooltipHost?> = staticCompositionLocalOf<TooltipHost?> { null }

/**
 * Tooltip host is a component providing the quintessential feature of the tooltip system.
 * You can specify a tooltip at the most appropriate place on the scene, and TooltipHost will take care of rendering it.
 *
 * Only one tooltip (in form of a popup) can be rendered at a time.
 *
 * @param properties global tooltip properties. See [TooltipHostProperties]
 * @param content the content where to host tooltips.
 */
@Composable
fun TooltipHost(
    properties: TooltipHostProperties = TooltipHostProperties(),
    content: @Composable () -> Unit
) {
    // A single state slot for the whole host is why only one tooltip can show at a time.
    val state = remember { mutableStateOf<TooltipState>(TooltipState.Hidden) }
    val contentPosition = remember { mutableStateOf(Offset.Zero) }
    val coroutineScope = rememberCoroutineScope()
    val tooltipHost = remember { TooltipHost(state, properties, coroutineScope) }
    // remember captured the first properties, so later values are pushed into the same host on
    // every recomposition.
    tooltipHost.properties = properties
    CompositionLocalProvider(LocalTooltipHost provides tooltipHost) {
        Box(
            modifier = Modifier.onPlaced { contentPosition.value = it.positionInRoot() },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
            // Starting at false makes the first Visible state animate in rather than appear
            // already shown.
            val visibleState = remember { MutableTransitionState(false) }

            LaunchedEffect(Unit) {
                snapshotFlow { state.value }
                    .collectLatest { currentShowState ->
                        visibleState.targetState = currentShowState is TooltipState.Visible && !currentShowState.isFading
                    }
            }

            // Once the hide animation has finished, drop the fading tooltip
            LaunchedEffect(Unit) {
                // isIdle flips once an enter or exit animation settles. This is the only point
                // where a finished fade is observed.
                snapshotFlow { visibleState.isIdle }
                    .collectLatest {
                        val current = state.value
                        val isHiding = current is TooltipState.Visible && current.isFading
                        // The state is cleared only when the hide animation has finished on a
                        // fading tooltip. A new Visible state set during the fade is not fading,
                        // so it survives and animates back in.
                        if (isHiding && !visibleState.currentState) state.value = TooltipState.Hidden
                    }
            }

            when (val currentState = state.value) {
                is TooltipState.Visible -> {
                    // A node without known bounds is positioned against Rect.Zero, which is the
                    // root's origin.
                    val node = currentState.node
                    val placement = node.tooltipPlacement
                    // Shifting the pointer by the host Box's root position makes it relative to
                    // the host. Without contentPosition the popup would be off by the Box's
                    // placement whenever the host is not at the root origin.
                    val positionProvider = placement.positionProvider(
                        node.boundsInRoot ?: Rect.Zero,
                        currentState.pointerPosition - contentPosition.value
                    )
                    // A dismiss request hides the tooltip at once, without the fading step.
                    Popup(
                        popupPositionProvider = positionProvider,
                        onDismissRequest = { state.value = TooltipState.Hidden }
                    ) {
                        AnimatedVisibility(
                            visibleState = visibleState,
                            modifier = node.modifier then tooltipHost.tooltipModifier,
                            enter = properties.showTransition,
                            exit = properties.hideTransition,
                        ) {
                            // The decorator is an extension scope, so Decoration is resolved on
                            // properties.decorator.
                            with(properties.decorator) {
                                Decoration(node.content)
                            }
                        }
                    }
                }

                TooltipState.Hidden -> Unit
            }
        }
    }
}

/**
 * Empowers the composable to render tooltips.
 *
 * @param delayMillis the tooltip will appear after said amount of milliseconds after showing initiation
 * @param placement where to show the tooltip in relation to popup, see [EasyTooltipPlacement]
 * @param modifier the modifier of the tooltip popup
 * @param content content of the tooltip that will be rendered as a popup when hovering (or touching with longer tap) on target,
 * will not invoke on null
 */
fun Modifier.tooltip(
    delayMillis: Int = 500,
    placement: EasyTooltipPlacement = TooltipDefaults.placement,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)?,
): Modifier = this then if (content != null) TooltipGuestElement(content, delayMillis, placement, modifier) else Modifier

/**
 * Empowers the composable to render tooltips.
 *
 * @param text content of the tooltip code description composable that returns String (as a [Text] with default properties) as a popup when hovering (or touching with longer tap) on target,
 * will not invoke on null
 * @param delayMillis the tooltip will appear after said amount of milliseconds after showing initiation
 * @param placement where to show the tooltip in relation to popup, see [EasyTooltipPlacement]
 * @param modifier the modifier of the tooltip popup
 *
 */
fun Modifier.tooltip(
    text: (@Composable () -> String)?,
    delayMillis: Int = 500,
    placement: EasyTooltipPlacement = TooltipDefaults.placement,
    modifier: Modifier = Modifier,
): Modifier = tooltip(
    delayMillis = delayMillis,
    placement = placement,
    modifier = modifier,
    content = text?.let {
        @Composable {
            Text(
                text = it(),
                style = LocalTextStyle.current,
                overflow = TextOverflow.Clip,
                softWrap = true,
                maxLines = Int.MAX_VALUE,
                minLines = 1,
            )
        }
    },
)

/**
 * Empowers the composable to render tooltips.
 *
 * @param text content of the tooltip code description string as a [Text] of default properties as popup when hovering (or touching with longer tap) on target,
 * will not invoke on null
 * @param delayMillis the tooltip will appear after said amount of milliseconds after showing initiation
 * @param placement where to show the tooltip in relation to popup, see [EasyTooltipPlacement]
 * @param modifier the modifier of the tooltip popup
 *
 */
fun Modifier.tooltip(
    text: String?,
    delayMillis: Int = 500,
    placement: EasyTooltipPlacement = TooltipDefaults.placement,
    modifier: Modifier = Modifier,
): Modifier = tooltip(
    delayMillis = delayMillis,
    placement = placement,
    modifier = modifier,
    content = text?.let {
        // The string is captured once here. The composable variant instead calls its lambda on
        // each composition of the tooltip.
        @Composable {
            Text(
                text = it,
                style = LocalTextStyle.current,
                overflow = TextOverflow.Clip,
                softWrap = true,
                maxLines = Int.MAX_VALUE,
                minLines = 1,
            )
        }
    },
)

/**
 * Empowers the composable to render tooltips.
 *
 * @param annotatedText content of the tooltip code description composable that returns [AnnotatedString] as a [Text] with default properties and properly applied annotations as a popup when hovering (or touching with longer tap) on target,
 * will not invoke on null
 * @param inlineContent the inline content of the underlying [Text]
 * @param delayMillis the tooltip will appear after said amount of milliseconds after showing initiation
 * @param placement where to show the tooltip in relation to popup, see [EasyTooltipPlacement]
 * @param modifier the modifier of the tooltip popup
 *
 */
fun Modifier.tooltip(
    annotatedText: (@Composable () -> AnnotatedString)?,
    inlineContent: Map<String, InlineTextContent> = mapOf(),
    delayMillis: Int = 500,
    placement: EasyTooltipPlacement = TooltipDefaults.placement,
    modifier: Modifier = Modifier,
): Modifier = tooltip(
    delayMillis = delayMillis,
    placement = placement,
    modifier = modifier,
    content = annotatedText?.let {
        // Unlike the plain-text variants, annotated text uses Ellipsis. With maxLines at
        // Int.MAX_VALUE, neither overflow mode limits the line count.
        @Composable {
            Text(
                text = it(),
                inlineContent = inlineContent,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = Int.MAX_VALUE,
                minLines = 1,
                style = LocalTextStyle.current
            )
        }
    },
)

/**
 * [tooltip] shortcut for conditional adjustable annotated text.
 */
fun Modifier.tooltip(
    annotatedText: AnnotatedString?,
    inlineContent: Map<String, InlineTextContent> = mapOf(),
    delayMillis: Int = 500,
    placement: EasyTooltipPlacement = TooltipDefaults.placement,
    modifier: Modifier = Modifier,
): Modifier = tooltip(
    delayMillis = delayMillis,
    placement = placement,
    modifier = modifier,
    content = annotatedText?.let {
        @Composable {
            Text(
                text = it,
                inlineContent = inlineContent,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = Int.MAX_VALUE,
                minLines = 1,
                style = LocalTextStyle.current
            )
        }
    },
)

@Composable
private fun rememberPopupPositionProviderAtRect(
    rectPx: IntRect,
    anchor: Alignment = Alignment.BottomCenter,
    alignment: Alignment = Alignment.BottomCenter,
    offset: DpOffset = DpOffset.Zero
): PopupPositionProvider {
    val density = LocalDensity.current
    val offsetPx = with(density) { IntOffset(offset.x.roundToPx(), offset.y.roundToPx()) }
    // offsetPx is in the keys rather than offset, so a density change also rebuilds the provider.
    return remember(rectPx, anchor, alignment, offsetPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // The anchor point inside rectPx is found first. tooltipArea is a box twice the
                // popup's size, centred on that point, and the popup is then placed inside it by
                // alignment. The anchorBounds passed in are never used. Example: a 100x40 popup
                // with the anchor point at (200,300) gives an area at (100,260) sized 200x80.
                // BottomCenter then places it at (150,300), centred just below the point.
                val point = anchor.align(IntSize.Zero, rectPx.size, layoutDirection)
                val x = rectPx.left + point.x - popupContentSize.width
                val y = rectPx.top + point.y - popupContentSize.height
                val tooltipArea = IntRect(IntOffset(x, y), IntSize(popupContentSize.width * 2, popupContentSize.height * 2))
                val targetCoordinate = alignment.align(popupContentSize, tooltipArea.size, layoutDirection)
                return tooltipArea.topLeft + targetCoordinate + offsetPx
            }
        }
    }
}

/**
 * Draws the frame around a tooltip's content.
 */
interface TooltipDecorator {
    @Composable
    fun Decoration(content: @Composable () -> Unit)
}

/**
 * @param hideDelayMillis how long a tooltip stays after the pointer has left its element
 */
data class TooltipHostProperties(
    val showTransition: EnterTransition = fadeIn(),
    val hideTransition: ExitTransition = fadeOut(),
    val decorator: TooltipDecorator = TooltipDefaults.decorator,
    val hideDelayMillis: Int = 300,
)

object TooltipDefaults {
    val placement: EasyTooltipPlacement = EasyTooltipPlacement.CursorPoint()

    val decorator: TooltipDecorator = object : TooltipDecorator {
        @Composable
        override fun Decoration(content: @Composable () -> Unit) {
            Surface(shape = RoundedCornerShape(4.dp), elevation = 4.dp, border = BorderStroke(Dp.Hairline, Color.Gray)) {
                Box(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) { content() }
            }
        }
    }
}

/**
 * Where a tooltip shows, relative to the pointer or to its element.
 */
sealed interface EasyTooltipPlacement {
    @Composable
    fun positionProvider(anchorBounds: Rect, pointerPosition: Offset): PopupPositionProvider

    /** Below and to the right of the pointer, moved by [offset]. */
    data class CursorPoint(val offset: DpOffset = DpOffset(0.dp, 16.dp)) : EasyTooltipPlacement {
        @Composable
        override fun positionProvider(anchorBounds: Rect, pointerPosition: Offset) = rememberPopupPositionProviderAtRect(
            IntRect(pointerPosition.round(), IntSize.Zero), Alignment.TopStart, Alignment.BottomEnd, offset
        )
    }

    /** Centred below the element, moved by [offset]. */
    data class ElementBottomCenter(val offset: DpOffset = DpOffset.Zero) : EasyTooltipPlacement {
        @Composable
        override fun positionProvider(anchorBounds: Rect, pointerPosition: Offset) =
            rememberPopupPositionProviderAtRect(anchorBounds.roundToIntRect(), offset = offset)
    }

    /** Left of the element, centred vertically. */
    data object ElementCenterStart : EasyTooltipPlacement {
        @Composable
        override fun positionProvider(anchorBounds: Rect, pointerPosition: Offset) =
            rememberPopupPositionProviderAtRect(anchorBounds.roundToIntRect(), Alignment.CenterStart, Alignment.CenterStart)
    }
}

internal data class TooltipGuestElement(
    val content: @Composable () -> Unit,
    val delayMillis: Int,
    val placement: EasyTooltipPlacement,
    val modifier: Modifier,
) : ModifierNodeElement<TooltipGuestNode>() {
    override fun create() = TooltipGuestNode(content, delayMillis, placement, modifier)

    override fun update(node: TooltipGuestNode) {
        node.content = content
        node.delayMillis = delayMillis
        node.tooltipPlacement = placement
        node.modifier = modifier
    }
}
