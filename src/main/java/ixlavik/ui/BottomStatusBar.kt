package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.IxlavikContext

/**
 * The bar at the bottom of the main window; it names the active tournament, whose rules the fits
 * are checked against.
 */
@Composable
fun BottomStatusBar() {
    Row(
        Modifier
            .fillMaxWidth()
            .background(IxlavikTheme.colors.threePanelScaffold().sideBackground)
            .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.xxsmall)
    ) {
        val tournament = IxlavikContext.tournaments.activeTournamentDescriptor
        Text(
            text = if (tournament == null) "No active tournament" else "Active tournament: ${tournament.name}",
            style = IxlavikTheme.textStyles.footnote,
        )
    }
}
