package compose.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.modifier.ModifierLocalReadScope
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

/**
 * Bring the rendered element into view when focus is gained.
 * The region brought into view is the element's bounds extended by [margins].
 *
 * @param margins An added margin to apply to the region to bring into view.
 * Defaults to `0.dp`.
 */
fun Modifier.bringIntoViewWhenFocusedWithMargins(
    margins: PaddingValues = PaddingValues(),
): Modifier = bringIntoViewWhenFocused { density, layoutDirection, layoutCoordinates ->
    elementBoundsWithMargins(density, layoutDirection, layoutCoordinates, margins)
}

/**
 * Bring the rendered element into view when focus is gained.
 *
 * The `bounds` function computes the region to bring into view from the element's
 * layout coordinates.
 */
fun Modifier.bringIntoViewWhenFocused(
    bounds: (Density, LayoutDirection, LayoutCoordinates) -> Rect,
): Modifier = composed {
    // Requests launched here are cancelled when this modifier leaves the composition.
    val scope = rememberCoroutineScope()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    // This is refreshed on every placement, so focus uses the most recent bounds.
    val targetRect = remember { mutableStateOf<Rect?>(null) }
    // Keep up to latest value of density and layout direction.
    val density = rememberUpdatedState(LocalDensity.current)
    val layoutDirection = rememberUpdatedState(LocalLayoutDirection.current)

    // The density and layout direction holders keep the same identity, so only a new bounds
    // function rebuilds this callback. The values are read when the callback runs, so they are
    // always the latest.
    val locationCallback = remember(bounds, density, layoutDirection) {
        { localLayoutCoordinates: LayoutCoordinates ->
            targetRect.value = bounds(
                density.value,
                layoutDirection.value,
                localLayoutCoordinates,
            )
        }
    }
    val focusChangeCallback = remember(scope, bringIntoViewRequester) {
        { focusState: FocusState ->
            if (focusState.isFocused) {
                // The rect is null until the first placement, so gaining focus before then brings
                // nothing into view and is not retried later.
                targetRect.value?.let { boundsToBringIntoView ->
                    scope.launch {
                        // Short delay before bringing the bounds into view
                        delay(32.milliseconds)
                        bringIntoViewRequester.bringIntoView(boundsToBringIntoView)
                    }
                }
            }
        }
    }

    onPlaced(locationCallback)
        .bringIntoViewRequester(bringIntoViewRequester)
        .onFocusChanged(focusChangeCallback)
}

/**
 * Bring the rendered element into view when becoming selected.
 * The region brought into view is the element's bounds extended by [margins].
 *
 * @param margins An added margin to apply to the region to bring into view.
 * Defaults to `0.dp`.
 */
fun Modifier.bringIntoViewWhenSelectedWithMargins(
    margins: PaddingValues = PaddingValues(),
): Modifier = bringIntoViewWhenSelected { density, layoutDirection, layoutCoordinates ->
    elementBoundsWithMargins(density, layoutDirection, layoutCoordinates, margins)
}

/**
 * Bring the rendered element into view when becoming selected.
 *
 * The `bounds` function computes the region to bring into view from the element's
 * layout coordinates.
 */
fun Modifier.bringIntoViewWhenSelected(
    bounds: (Density, LayoutDirection, LayoutCoordinates) -> Rect,
): Modifier = composed {
    val scope = rememberCoroutineScope()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    val targetRect = remember { mutableStateOf<Rect?>(null) }
    // Keep up to latest value of density and layout direction.
    val density = rememberUpdatedState(LocalDensity.current)
    val layoutDirection = rememberUpdatedState(LocalLayoutDirection.current)

    val locationCallback = remember(bounds, density, layoutDirection) {
        { localLayoutCoordinates: LayoutCoordinates ->
            targetRect.value = bounds(
                density.value,
                layoutDirection.value,
                localLayoutCoordinates,
            )
        }
    }
    val selectionCallback: ModifierLocalReadScope.() -> Unit = remember(scope, bringIntoViewRequester) {
        {
            // This consumer runs again when the local changes, and each run that sees true
            // launches a new request.
            val selected = ModifierLocalSelected.current
            // Comparing with true treats a null value the same as not selected.
            if (selected == true) {
                run {
                    targetRect.value?.let { boundsToBringIntoView ->
                        scope.launch {
                            // Short delay before bringing the bounds into view
                            delay(32.milliseconds)
                            bringIntoViewRequester.bringIntoView(boundsToBringIntoView)
                        }
                    }
                }
            }
        }
    }

    onPlaced(locationCallback)
        .bringIntoViewRequester(bringIntoViewRequester)
        .modifierLocalConsumer(selectionCallback)
}

/**
 * Create rectangle bounds around the provided coordinates, extended by the given margins.
 */
private fun elementBoundsWithMargins(
    density: Density,
    layoutDirection: LayoutDirection,
    layoutCoordinates: LayoutCoordinates,
    margins: PaddingValues,
): Rect = with(density) {
    val elementSize = layoutCoordinates.size.toSize()
    // The rect is in the element's own coordinates, with its top-left corner at the origin, so top
    // and left margins extend it outward as negative values. For example, a 100×40 px element with
    // 8dp margins at density 2 gives Rect(left -16, top -16, right 116, bottom 56).
    val top = -margins.calculateTopPadding().toPx()
    // Left and right are resolved through the layout direction, so start and end margins swap
    // sides in right-to-left layouts.
    val left = -margins.calculateLeftPadding(layoutDirection).toPx()
    val right =
        elementSize.width + margins.calculateRightPadding(layoutDirection).toPx()
    val bottom = elementSize.height + margins.calculateBottomPadding().toPx()

    Rect(
        top = top,
        left = left,
        right = right,
        bottom = bottom,
    )
}
