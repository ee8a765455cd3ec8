/*
 * Places two panels side by side over the full area and draws snackbars on top of them. The outer
 * Box stacks its children, so the snackbar host, composed after the Row, lies over the panels
 * rather than taking space beside them.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ixlavik.ui.IxlavikTheme

/**
 * A [leftPanel] on the side background beside a [centerPanel] that takes the rest of the width,
 * with the snackbars of [snackbarHostState] shown at the bottom.
 */
@Composable
fun ThreePanelScaffold(
    modifier: Modifier = Modifier,
    leftPanel: @Composable () -> Unit,
    centerPanel: @Composable () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    Box(modifier) {
        Row(Modifier.fillMaxSize()) {
            // The left box has no width of its own, so it is as wide as whatever leftPanel lays
            // out.
            Box(Modifier.fillMaxHeight().background(IxlavikTheme.colors.threePanelScaffold().sideBackground)) {
                leftPanel()
            }
            // The weight makes the row measure the left panel first and give this box all the
            // width left over.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                centerPanel()
            }
        }
        // The alignment is available because this sits directly in the outer Box.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(IxlavikTheme.spacing.medium),
            snackbar = ComposableSingletonsThreePanelScaffold.widthLimitedSnackbar,
        )
    }
}
