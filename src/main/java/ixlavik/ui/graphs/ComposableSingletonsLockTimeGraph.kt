/*
 * Stores composable lambdas as top-level values: one draws locker info cells for a grid row, the
 * other shows a fixed text label.
 */
package ixlavik.ui.graphs

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import compose.widgets.GridScope

/**
 * The cast throws ClassCastException unless the source passed in is a Locker.
 */
internal val lockerRowInfoCells: @Composable (GridScope.GridRowScope, GraphSource, Int) -> Unit = { rowScope, source, firstInfoColumnIndex -> 
    LockerRowInfoCells(rowScope, source as Locker, firstInfoColumnIndex)
}

internal val scanResolutionLabel: @Composable () -> Unit = {
    Text("Scan Resolution")
}
