/*
 * Builds the contents of the program's windows. MainWindowContent keeps the opened fit in
 * remembered state mirrored in the main window settings. It provides a FitOpener through
 * LocalFitOpener so widgets below it can open fits in place or in a secondary window, and lays out
 * the fit list beside FitWindowContent. SecondaryFitWindows composes one window per entry in the
 * window manager's list; each has its own FitOpener acting on its window state, and closes itself
 * when its fit is gone. MainWindowMenuBar routes menu items to the window manager.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowPosition
import compose.widgets.LocalSnackbarHostState
import java.awt.event.WindowEvent
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.SecondaryFitWindowState
import ixlavik.fits.FitHandle
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.tournaments.Doctrines
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.widgets.ThreePanelScaffold

/**
 * Fixed widths of the fit list and stats panels, and the default size of a secondary fit window.
 */
private val FitListWidth = 320.dp
private val FitStatsWidth = 450.dp
private val FitWindowDefaultSize = DpSize(1100.dp, 800.dp)

/**
 * The content of the main window once the program has started: the fit list beside the fit it
 * opened, above the status bar; and the start-up dialogs.
 */
@Composable
fun MainWindowContent() {
    val windowManager = LocalIxlavikWindowManager.current
    val mainWindowSettings = IxlavikContext.settings.mainWindow
    // Seeded once from the settings; openFitInCurrentWindow later updates the settings and this
    // state together so the two agree.
    var openFitHandle by remember { mutableStateOf(mainWindowSettings.getFitHandle()) }
    // Remembered per window manager, so the same opener object is provided on every recomposition;
    // it writes through the delegated state, so opening a fit recomposes this window.
    val fitOpener = remember(windowManager) {
        object : FitOpener {
            override val canOpenFitsInCurrentWindow get() = true
            override fun openFitInCurrentWindow(fitHandle: FitHandle) {
                mainWindowSettings.setFitHandle(fitHandle)
                openFitHandle = fitHandle
            }
            override fun openFitInSecondaryWindow(fitHandle: FitHandle) = windowManager.openFitInSecondaryWindow(fitHandle)
        }
    }
    // A deleted fit is no longer shown
    val fitHandles = IxlavikContext.fits.handles
    // Reruns whenever the handles collection changes, clearing both the setting and the state when
    // the open fit is no longer among them.
    LaunchedEffect(fitHandles) {
        if ((openFitHandle != null) && (openFitHandle !in fitHandles)) {
            mainWindowSettings.setFitHandle(null)
            openFitHandle = null
        }
    }
    CompositionLocalProvider(LocalFitOpener provides fitOpener) {
        // The Scaffold's padding keeps the panels clear of the bottom bar. The center panel checks
        // the handle against fitHandles again because the effect above runs only after
        // composition, so for one frame openFitHandle may still name a deleted fit.
        Scaffold(bottomBar = ComposableSingletonsMainWindows.bottomStatusBar) { padding ->
            ThreePanelScaffold(
                modifier = Modifier.padding(padding),
                leftPanel = {
                    FitList(openFitHandle, Modifier.width(FitListWidth).fillMaxHeight())
                },
                centerPanel = {
                    FitWindowContent(openFitHandle?.takeIf { it in fitHandles })
                },
                snackbarHostState = LocalSnackbarHostState.current,
            )
        }
        // Inside the provider, so the start-up dialogs see the same FitOpener as the panels.
        OnStartupDialogs()
    }
}

/**
 * The editor and the stats of the fit of [fitHandle]; a message when there is none.
 */
@Composable
fun FitWindowContent(fitHandle: FitHandle?) {
    // With no fit, a centred prompt is shown and the function returns early, so nothing below asks
    // the fit store for a fit.
    if (fitHandle == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Choose a fit in the list, or make a new one", style = IxlavikTheme.textStyles.mediumHeading)
        }
        return
    }
    // Keyed on the handle: switching fits fetches the new engine fit and a fresh interaction
    // source, so neither carries over from the previous fit.
    val fit = remember(fitHandle) { IxlavikContext.fits.engineFitOf(fitHandle) }
    // The stats ask the editor to show parts of the fit through it
    val interactionSource = remember(fitHandle) { FitEditorInteractionSource() }
    // The editor takes all the width left over through weight(1f); the stats keep the fixed
    // FitStatsWidth.
    Row(Modifier.fillMaxSize()) {
        FitEditor(fit, Modifier.weight(1f).fillMaxHeight(), interactionSource)
        FitStats(fit, Modifier.width(FitStatsWidth).fillMaxHeight(), interactionSource)
    }
}

/**
 * The secondary windows showing a fit each.
 */
@Composable
fun IxlavikWindowManager.SecondaryFitWindows() {
    // key(windowState) ties each window's composition to its state object, so removing one from
    // the list disposes only that window instead of shifting the others' state onto it.
    for (windowState in secondaryFitWindows) {
        key(windowState) {
            SecondaryFitWindow(this, windowState)
        }
    }
}

@Composable
private fun SecondaryFitWindow(windowManager: IxlavikWindowManager, windowState: SecondaryFitWindowState) {
    val fitHandle = windowState.fitHandle
    // The close button asks the manager to close this state's window; position and size are built
    // from windowState.windowSettings, with the platform's default position and
    // FitWindowDefaultSize as fallbacks.
    IxlavikWindow(
        onCloseRequest = { windowManager.closeSecondaryFitWindow(windowState) },
        state = rememberWindowStateAndUpdateSettings(
            settings = windowState.windowSettings,
            defaultPosition = { WindowPosition.PlatformDefault },
            defaultSize = { FitWindowDefaultSize },
        ),
        title = fitHandle.name,
        compactMinimumSize = false,
    ) {
        // Stores the AWT window in the state, rerunning if either the state or the window object
        // changes.
        LaunchedEffect(windowState, window) {
            windowState.window = window
        }
        // The window of a deleted fit closes
        val fitExists = fitHandle in IxlavikContext.fits.handles
        // Runs when fitExists changes, so the manager's window list is changed from an effect
        // rather than during composition.
        LaunchedEffect(fitExists) {
            if (!fitExists)
                windowManager.closeSecondaryFitWindow(windowState)
        }
        // Keyed on windowState: opening a fit in the current window hands it to this window's
        // state, not to the main window's settings.
        val fitOpener = remember(windowState) {
            object : FitOpener {
                override val canOpenFitsInCurrentWindow get() = true
                override fun openFitInCurrentWindow(fitHandle: FitHandle) = windowState.openFit(fitHandle)
                override fun openFitInSecondaryWindow(fitHandle: FitHandle) = windowManager.openFitInSecondaryWindow(fitHandle)
            }
        }
        CompositionLocalProvider(LocalFitOpener provides fitOpener) {
            Box(Modifier.fillMaxSize()) {
                // Skipped while a deleted fit's window waits for the effect above to close it, so
                // FitWindowContent is never handed a missing fit.
                if (fitExists)
                    FitWindowContent(fitHandle)
                // Each secondary window shows the snackbar host from LocalSnackbarHostState at the
                // bottom centre, drawn over the fit content.
                SnackbarHost(LocalSnackbarHostState.current, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

/**
 * The main window's menus: the settings, quitting, the other windows and the about dialog.
 */
@Composable
fun FrameWindowScope.MainWindowMenuBar() {
    val windowManager = LocalIxlavikWindowManager.current
    // The menu bar is set on a window that is already shown, which must then lay it out
    LaunchedEffect(window) {
        window.revalidate()
    }
    MenuBar {
        Menu("File") {
            Item("Settings…", onClick = { windowManager.showSettingsWindow() })
            Separator()
            // Sends WINDOW_CLOSING instead of exiting directly, so the window's own close handling
            // runs, the same as pressing its close button.
            Item("Quit", onClick = { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) })
        }
        Menu("Window") {
            Item("Market", onClick = windowManager::showMarketTreeWindow)
            // Passes the fit stored in the main window settings, which is null when no fit is open
            // there.
            Item("Graphs", onClick = { windowManager.showGraphsWindow(IxlavikContext.settings.mainWindow.getFitHandle()) })
            Separator()
            // One item for each entry of tournamentDescriptorById, followed by Doctrines, each
            // opening that descriptor's compositions window.
            for (tournamentDescriptor in tournamentDescriptorById.values + Doctrines) {
                Item(tournamentDescriptor.compositionsWindowTitle, onClick = { windowManager.showTournamentWindow(tournamentDescriptor) })
            }
        }
        Menu("Help") {
            Item("About Ixlavik", onClick = windowManager::showAboutDialog)
        }
    }
}
