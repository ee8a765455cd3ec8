package compose.utils

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.awtClipboard
import androidx.compose.ui.unit.Dp
import java.awt.datatransfer.StringSelection
import java.math.RoundingMode

@Composable
fun HSpacer(width: Dp) = Spacer(Modifier.width(width))

@Composable
fun VSpacer(height: Dp) = Spacer(Modifier.height(height))

/**
 * Whether the controls below are enabled.
 */
val LocalEnabled = compositionLocalOf { true }

/**
 * The content alpha for an enabled or a disabled control.
 */
@Composable
fun ContentAlpha.enabled(enabled: Boolean): Float = if (enabled) high else disabled

@Composable
fun Color.withEnabledAlpha(enabled: Boolean): Color = if (enabled) this else copy(alpha = alpha * ContentAlpha.disabled)

@Composable
fun ProvideEnabledLocalContentAlpha(enabled: Boolean, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.enabled(enabled), content = content)

/**
 * Makes the element focusable and focuses it when a mouse button is pressed on it or its children.
 */
fun Modifier.requestFocusWhenMousePressed(): Modifier = composed {
    val focusRequester = remember { FocusRequester() }
    pointerInput(focusRequester) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            focusRequester.requestFocus()
        }
    }.focusRequester(focusRequester).focusable()
}

/**
 * Focuses the element (which must be focusable) when it first appears.
 */
fun Modifier.requestInitialFocus(): Modifier = composed {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    focusRequester(focusRequester)
}

/**
 * Whether [other] lies entirely inside this rectangle.
 */
fun Rect.contains(other: Rect): Boolean =
    other.left >= left && other.top >= top && other.right <= right && other.bottom <= bottom

/**
 * Formats [value] with at most [decimalPlaces] decimal places (any number of them when null),
 * without trailing zeros; 1.50 gives "1.5".
 */
fun formatDecimal(value: Double, decimalPlaces: Int?): String = value.toBigDecimal()
    .let { if (decimalPlaces == null) it else it.setScale(decimalPlaces, RoundingMode.HALF_UP) }
    .stripTrailingZeros().toPlainString()

fun DropdownMenuState.close() {
    status = DropdownMenuState.Status.Closed
}

/**
 * Puts [text] on the system clipboard.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Clipboard.setText(text: String) = awtClipboard?.setContents(StringSelection(text), null)
