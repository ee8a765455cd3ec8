/*
 * Shows a side column of graph types beside the pane of the chosen one. Each entry in GraphTypes
 * pairs a name with a pane that takes the fit to start with. A remembered index picks both the
 * highlighted row and the pane shown, and the pane is rebuilt whenever that index or the window
 * state changes. When the window was opened for a composition, the fits of its active ships go to
 * the damage pane, or the first of them becomes the starting fit of the other panes.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.GraphsWindowState
import ixlavik.fits.FitHandle
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.IxlavikTheme

/**
 * A kind of graph the graphs window shows: its name, and its pane, given the fit the window was opened for.
 */
private class GraphType(val name: String, val pane: @Composable (FitHandle?) -> Unit)

/**
 * The order sets each type's index, and index 0 must stay the damage graph, because GraphsWindow
 * gives index 0 the whole composition's fits.
 */
private val GraphTypes = with(ComposableSingletonsGraphsWindow) {
    listOf(
        GraphType("Damage", damageGraphPane),
        GraphType("Remote Repairs", remoteRepairsGraphPane),
        GraphType("Energy Neutralization", energyNeutralizationGraphPane),
        GraphType("ECM Effectiveness", ecmEffectivenessGraphPane),
        GraphType("Webification", webificationGraphPane),
        GraphType("Targeting Range Dampening", targetingRangeDampeningGraphPane),
        GraphType("Scan Resolution Dampening", scanResolutionDampeningGraphPane),
        GraphType("Turret Range Disruption", turretRangeDisruptionGraphPane),
        GraphType("Missile Range Disruption", missileRangeDisruptionGraphPane),
        GraphType("Target Painting", targetPaintingGraphPane),
        GraphType("Capacitor Level", capacitorLevelGraphPane),
        GraphType("Capacitor Regeneration", capacitorRegenerationGraphPane),
        GraphType("Shield Regeneration", shieldRegenerationGraphPane),
        GraphType("Speed", speedGraphPane),
        GraphType("Distance Travelled", distanceTravelledGraphPane),
        GraphType("Lock Time", lockTimeGraphPane),
        GraphType("Generic Effect", genericEffectGraphPane),
    )
}

/**
 * The graphs window of [state]: the list of graph types, and the pane of the one chosen, which starts with the fit
 * the window was opened for (or shows the damage of the fits of the active ships of the composition it was opened
 * for).
 */
@Composable
fun GraphsWindow(state: GraphsWindowState.Open, onCloseRequest: () -> Unit) {
    val windowState = rememberWindowStateAndUpdateSettings(
        state.windowSettings,
        defaultPosition = { WindowPosition.PlatformDefault },
        defaultSize = { DpSize(1200.dp, 800.dp) },
    )
    // Starts at 0, the damage graph, and is held across recompositions of the window.
    var graphTypeIndex by remember { mutableIntStateOf(0) }
    IxlavikWindow(onCloseRequest = onCloseRequest, state = windowState, title = "Graphs", compactMinimumSize = false) {
        // Keyed on window, so the window is handed to the state once for each window object, not
        // on every recomposition.
        LaunchedEffect(window) { state.window = window }
        Row {
            Column(Modifier.width(220.dp).fillMaxHeight().background(IxlavikTheme.colors.threePanelScaffold().sideBackground)) {
                // The chosen row is tinted with the primary colour, and clicking a row makes its
                // index the chosen one.
                GraphTypes.forEachIndexed { index, graphType ->
                    Text(
                        text = graphType.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (index == graphTypeIndex) MaterialTheme.colors.primary.copy(alpha = 0.2f) else Color.Transparent)
                            .clickable { graphTypeIndex = index }
                            .padding(horizontal = IxlavikTheme.spacing.medium, vertical = IxlavikTheme.spacing.xsmall),
                    )
                }
            }
            Box(Modifier.weight(1f)) {
                // Keying on both values drops the previous pane's remembered state, such as its
                // list of fit handles, so a newly chosen type starts again from its initial fit.
                key(state, graphTypeIndex) {
                    // This is null when there is no composition. Empty and inactive ships, ships
                    // without a fitId and ids that handleById maps to null are skipped, and
                    // distinct lists a shared fit once. For example, ships [active with fit 1,
                    // inactive with fit 2, empty, active with fit 1] give [handle of fit 1].
                    val compositionFitHandles = state.composition?.ships?.mapNotNull { ship ->
                        ship?.takeIf { it.active }?.fitId?.let { IxlavikContext.fits.handleById(it) }
                    }?.distinct()
                    // Other types, or a window with no composition, get the window's fit, else the
                    // composition's first fit, else null.
                    if ((compositionFitHandles != null) && (graphTypeIndex == 0))
                        DamageGraphPane(null, compositionFitHandles)
                    else
                        GraphTypes[graphTypeIndex].pane(state.initialFitHandle ?: compositionFitHandles?.firstOrNull())
                }
            }
        }
    }
}
