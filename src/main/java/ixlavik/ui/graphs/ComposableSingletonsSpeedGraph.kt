/*
 * Stores a composable lambda that passes its fits and modifier straight to SpeedGraph.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val speedGraph: @Composable (List<GraphFit>, Modifier) -> Unit = { fits, modifier -> 
    SpeedGraph(fits, modifier)
}
