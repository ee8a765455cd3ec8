package compose.input

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

enum class MouseButton(internal val pointerButton: PointerButton) {
    Primary(PointerButton.Primary),
    Secondary(PointerButton.Secondary),
    Middle(PointerButton.Tertiary),
}

/**
 * Runs [action] when [button] is pressed on this element; [consumeEvent] keeps the press from
 * the elements below.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.onMousePress(
    button: MouseButton = MouseButton.Primary,
    consumeEvent: Boolean = false,
    action: () -> Unit
): Modifier = onPointerEvent(PointerEventType.Press) { event ->
    if (event.button == button.pointerButton) {
        action()
        if (consumeEvent) event.changes.forEach { it.consume() }
    }
}

/**
 * Runs [action] with the pointer position, relative to this element, when the user asks for a
 * context menu (a secondary-button press).
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.onOpenContextMenuGesture(action: (position: Offset) -> Unit): Modifier =
    onPointerEvent(PointerEventType.Press) { event ->
        if (event.button == PointerButton.Secondary) action(event.changes.first().position)
    }
