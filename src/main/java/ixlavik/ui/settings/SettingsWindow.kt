/*
 * Hosts the settings window, which places a list of panes beside a scrolling area for the chosen
 * pane, and holds the pane for release notifications. The window is composed only while the window
 * manager holds a pane, and choosing a pane or closing the window both go through the window
 * manager, which owns that state.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import compose.utils.SelectableBox
import compose.widgets.DropdownField
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.ReleaseType
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.CheckboxedText

/**
 * The panes of the settings window, in the order it lists them.
 */
enum class SettingsPane(val title: String) {
    Appearance("Appearance"),
    Tournaments("Tournaments"),
    Analytics("Analytics"),
    SoftwareUpdates("Software Updates");

    /**
     * Each pane's content; when is used as an expression over the enum, so a new entry fails to
     * compile until it gets a branch here.
     */
    @Composable
    fun Content() = when (this) {
        Appearance -> AppearanceSettingsPane()
        Tournaments -> TournamentSettingsPane()
        Analytics -> AnalyticsConsentSettingsPane()
        SoftwareUpdates -> SoftwareUpdatesSettingsPane()
    }
}

/**
 * The settings window, shown while the window manager has a settings pane to show: the list of
 * panes beside the chosen pane.
 */
@Composable
fun SettingsWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    // Without a pane, nothing is composed and the window is not shown.
    val pane = windowManager.settingsWindowPane ?: return
    IxlavikWindow(
        onCloseRequest = windowManager::closeSettingsWindow,
        state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(900.dp, 650.dp)),
        title = "Settings",
    ) {
        // Stores the window object with the window manager whenever it changes.
        LaunchedEffect(window) {
            windowManager.settingsWindow.window = window
        }
        Row {
            Column(
                Modifier
                    .width(200.dp)
                    .fillMaxHeight()
                    .background(IxlavikTheme.colors.threePanelScaffold().sideBackground)
                    .padding(vertical = IxlavikTheme.spacing.verticalEdgeMargin)
            ) {
                // The highlighted entry is the one equal to the window manager's pane; a click
                // asks the window manager to show that pane, and no local state holds the
                // selection.
                for (listedPane in SettingsPane.entries) {
                    SelectableBox(
                        isSelected = listedPane == pane,
                        modifier = Modifier.fillMaxWidth().clickable { windowManager.showSettingsWindow(listedPane) },
                    ) {
                        Text(
                            text = listedPane.title,
                            modifier = Modifier.padding(
                                horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
                                vertical = IxlavikTheme.spacing.small
                            )
                        )
                    }
                }
            }
            // Takes the width left beside the 200dp list and scrolls vertically, for panes taller
            // than the window.
            Box(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                pane.Content()
            }
        }
    }
}

/**
 * Whether the program tells of new releases, and of which kinds.
 */
@Composable
fun SoftwareUpdatesSettingsPane() {
    // Each control reads and writes the release settings directly, with no local copy.
    val releases = IxlavikContext.settings.ixlavikReleases
    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xlarge),
    ) {
        CheckboxedText(
            text = "Notify me when a new release is available",
            checked = releases.notifyOnNewRelease,
            onCheckedChange = { releases.notifyOnNewRelease = it },
        )
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
            Text("Release Lane", style = IxlavikTheme.textStyles.caption)
            // Disabled while notifications are off; choosing a lane stores it and then resets the
            // latest skipped version code, in that order.
            DropdownField(
                items = ReleaseType.entries,
                selectedItem = releases.upgradeLane,
                onItemSelected = { _, releaseType ->
                    releases.upgradeLane = releaseType
                    releases.resetLatestSkippedVersionCode()
                },
                itemToString = { it.displayName },
                modifier = Modifier.width(200.dp),
                enabled = releases.notifyOnNewRelease,
            )
            Text(
                text = "Beta releases come out earlier than stable ones, but may have more bugs.",
                style = IxlavikTheme.textStyles.detailedText(),
            )
        }
    }
}
