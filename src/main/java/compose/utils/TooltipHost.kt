/*
 * Coordinates one shared tooltip across many hoverable elements. Each TooltipGuestNode forwards
 * its pointer events and its detach to the TooltipHost it reads from LocalTooltipHost. The host
 * turns these into a TooltipState written to the shared MutableState. Showing waits for the
 * guest's delayMillis unless a tooltip is already visible. Hiding waits properties.hideDelayMillis
 * and then marks the visible state as fading. One delayJob is cancelled before every new show or
 * hide, so only the latest request can land. The tooltip itself must carry tooltipModifier, so the
 * pointer can move from a guest onto the tooltip without hiding it.
 */
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.unit.IntSize
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TooltipHost(
    private val tooltipState: MutableState<TooltipState>,
    var properties: TooltipHostProperties,
    private val coroutineScope: CoroutineScope
) {
    /**
     * The tooltip node that is currently hovered.
     */
    private var hoveredNode: TooltipGuestNode? = null

    /**
     * The latest position of the pointer
     * in the root node's coordinate system.
     */
    private var pointerPosition: Offset = Offset.Unspecified

    /**
     * Delays showing or hiding until a specific time has elapsed.
     */
    private var delayJob: Job? = null

    /**
     * Set whenever the tooltip is laid out; null before that, and it may refer to detached
     * coordinates later, hence the isAttached checks.
     */
    private var tooltipLayoutCoords: LayoutCoordinates? = null

    /**
     * The Exit position is local to the tooltip; onExitFromTooltip converts it to root coordinates
     * before comparing it with guest bounds.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    val tooltipModifier: Modifier = Modifier
        .onGloballyPositioned { tooltipLayoutCoords = it }
        .onPointerEvent(
            eventType = PointerEventType.Exit,
            onEvent = { onExitFromTooltip(it.changes.first().position) }
        )

    private fun show(node: TooltipGuestNode) {
        tooltipState.value = TooltipState.Visible(
            node = node,
            pointerPosition = pointerPosition
        )
    }

    /**
     * Cancelling first stops a pending delayed hide from firing after this show. If a tooltip is
     * already visible, even a fading one, the switch is immediate; otherwise it waits the guest's
     * delayMillis.
     */
    private fun startShowing(node: TooltipGuestNode) {
        delayJob?.cancel()
        if (tooltipState.value is TooltipState.Visible) {
            show(node)
        } else {
            delayJob = coroutineScope.launch {
                delay(node.delayMillis.toDuration(DurationUnit.MILLISECONDS))
                show(node)
            }
        }
    }

    /**
     * A delayed hide never sets Hidden; it only flags isFading on a still-Visible state, and does
     * nothing if the state is already Hidden by then.
     */
    private fun hide(immediately: Boolean) {
        delayJob?.cancel()
        if (immediately) {
            tooltipState.value = TooltipState.Hidden
        } else {
            delayJob = coroutineScope.launch {
                delay(properties.hideDelayMillis.toDuration(DurationUnit.MILLISECONDS))
                val visibleState = tooltipState.value as? TooltipState.Visible ?: return@launch
                tooltipState.value = visibleState.copy(isFading = true)
            }
        }
    }

    /**
     * False when the tooltip was never positioned or is no longer attached.
     */
    private fun isInTooltip(position: Offset) = tooltipLayoutCoords?.let {
        it.isAttached && it.boundsInRoot().contains(position)
    } ?: false

    fun onGuestPointerEvent(
        node: TooltipGuestNode,
        pointerEvent: PointerEvent,
        pass: PointerEventPass
    ) {
        // The Initial pass runs before Main, so a press anywhere on the guest hides the tooltip at
        // once.
        when (pass) {
            PointerEventPass.Main -> {
                // A guest without known bounds is ignored until it has been positioned.
                val boundsInRoot = node.boundsInRoot ?: return
                // Converts the guest-local position to root coordinates, e.g. local (10, 5) in
                // bounds at (100, 200) gives (110, 205).
                pointerPosition = pointerEvent.changes.first().position + boundsInRoot.topLeft
                when (pointerEvent.type) {
                    PointerEventType.Enter -> {
                        hoveredNode = node
                        // Entering with a button held records the hover but shows nothing; the
                        // later Release branch shows it if this guest is still hovered.
                        if (!pointerEvent.buttons.areAnyPressed) {
                            startShowing(node)
                        }
                    }
                    PointerEventType.Exit -> {
                        // Leaving the guest onto the tooltip keeps it open; the tooltip's own Exit
                        // handler decides later.
                        if (node == hoveredNode && !isInTooltip(pointerPosition)) {
                            hide(immediately = false)
                            hoveredNode = null
                        }
                    }
                    PointerEventType.Release -> {
                        if (!pointerEvent.buttons.areAnyPressed && hoveredNode == node) {
                            startShowing(node)
                        }
                    }
                    else -> {}
                }
            }
            PointerEventPass.Initial -> {
                if (pointerEvent.changes.any { it.changedToDown() }) {
                    hide(immediately = true)
                }
            }
            else -> {}
        }
    }

    private fun onExitFromTooltip(position: Offset) {
        val tooltipLayoutCoords = tooltipLayoutCoords
        if (tooltipLayoutCoords == null || !tooltipLayoutCoords.isAttached) return
        // Same local-to-root conversion as for guests, using the tooltip's root position.
        val pointerPositionInRoot = position + tooltipLayoutCoords.positionInRoot()
        val exitedIntoHoveredNode = hoveredNode?.boundsInRoot?.contains(pointerPositionInRoot)
            ?: false
        if (!exitedIntoHoveredNode) {
            hide(immediately = false)
            hoveredNode = null
        }
    }

    /**
     * Only the hovered guest matters here; its tooltip is hidden without delay because the element
     * is gone.
     */
    fun onGuestDetached(node: TooltipGuestNode) {
        if (node == hoveredNode) {
            hide(immediately = true)
            hoveredNode = null
        }
    }
}

internal sealed class TooltipState {
    data object Hidden : TooltipState()

    /**
     * The tooltip of [node] is shown; a fading one is being hidden.
     */
    data class Visible(
        val node: TooltipGuestNode,
        val pointerPosition: Offset,
        val isFading: Boolean = false,
    ) : TooltipState()
}

/**
 * The node of an element with a tooltip; it reports its pointer events to the [TooltipHost].
 */
internal class TooltipGuestNode(
    var content: @Composable () -> Unit,
    var delayMillis: Int,
    var tooltipPlacement: EasyTooltipPlacement,
    var modifier: Modifier,
) : Modifier.Node(), PointerInputModifierNode, GlobalPositionAwareModifierNode, CompositionLocalConsumerModifierNode {
    /**
     * Refreshed on every global positioning; null before the first layout.
     */
    var boundsInRoot: Rect? = null
    private var host: TooltipHost? = null

    override fun onAttach() {
        // The host is read once on attach; if it is null, this node's events and detach are
        // dropped.
        host = currentValueOf(LocalTooltipHost)
    }

    override fun onDetach() {
        host?.onGuestDetached(this)
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        boundsInRoot = coordinates.boundsInRoot()
    }

    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize) {
        host?.onGuestPointerEvent(this, pointerEvent, pass)
    }

    override fun onCancelPointerInput() = Unit
}
