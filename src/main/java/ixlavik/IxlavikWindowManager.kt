package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.WindowState
import eve.data.EveItemType
import kotlinx.coroutines.CoroutineScope
import ixlavik.fits.FitHandle
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Doctrines
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.ui.FitOpener
import ixlavik.ui.ItemInfoWindow
import ixlavik.ui.SecondaryFitWindows
import ixlavik.ui.market.MarketTreeWindow
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.graphs.GraphsWindow
import ixlavik.ui.settings.SettingsPane
import ixlavik.ui.settings.SettingsWindow
import ixlavik.ui.tournaments.TournamentWindow
import ixlavik.ui.tournaments.TournamentWindowState

/**
 * A secondary window showing one fit; the fit is kept in [windowSettings].
 */
@Stable
class SecondaryFitWindowState internal constructor(
    val windowSettings: IxlavikSettings.FitWindowSettings,
) : IxlavikWindowInfo() {
    var fitHandle: FitHandle by mutableStateOf(windowSettings.requireFitHandle())
        private set

    fun openFit(fitHandle: FitHandle) {
        windowSettings.setFitHandle(fitHandle)
        this.fitHandle = fitHandle
    }
}

/**
 * The state of the graphs window: closed, or open with the fit (or the composition, whose damage
 * is graphed) it was opened for.
 */
sealed interface GraphsWindowState {
    data object Closed : GraphsWindowState

    class Open(
        val windowSettings: IxlavikSettings.GraphSettings,
        val initialFitHandle: FitHandle?,
        val composition: Composition? = null,
    ) : IxlavikWindowInfo(), GraphsWindowState
}

/**
 * Opens, closes and keeps the state of the program's windows.
 */
@Stable
class IxlavikWindowManager(
    @Suppress("unused") private val mainWindowState: WindowState,
    @Suppress("unused") private val coroutineScope: CoroutineScope,
) {

    private val settings get() = IxlavikContext.settings

    /**
     * The main window, once it is shown.
     */
    internal val mainWindow = IxlavikWindowInfo()

    fun bringMainWindowToFront() = mainWindow.bringWindowToFront()

    /**
     * Whether the about dialog is shown.
     */
    var isAboutDialogShown by mutableStateOf(false)
        private set

    fun showAboutDialog() {
        isAboutDialogShown = true
    }

    fun closeAboutDialog() {
        isAboutDialogShown = false
    }

    private val openSecondaryFitWindows = mutableStateListOf<SecondaryFitWindowState>()

    /**
     * The open secondary fit windows.
     */
    val secondaryFitWindows: List<SecondaryFitWindowState> get() = openSecondaryFitWindows

    /**
     * Opens the fit in a secondary window, or brings the window already showing it to the front.
     */
    fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        val open = secondaryFitWindows.find { it.fitHandle == fitHandle }
        if (open != null)
            open.bringWindowToFront()
        else
            openSecondaryFitWindows += SecondaryFitWindowState(settings.secondaryFitWindows.onWindowAdded(fitHandle))
    }

    fun closeSecondaryFitWindow(windowState: SecondaryFitWindowState) {
        settings.secondaryFitWindows.onWindowRemoved(windowState.windowSettings)
        openSecondaryFitWindows -= windowState
    }

    /**
     * Opens the secondary fit windows that were open when the program last quit.
     */
    private fun restoreSecondaryFitWindows() {
        openSecondaryFitWindows += settings.secondaryFitWindows
            .filter { it.getFitHandle() != null }
            .map { SecondaryFitWindowState(it) }
    }

    /**
     * Opens fits, from the windows other than the fit windows, in secondary windows.
     */
    private val fitOpener = object : FitOpener {
        override val canOpenFitsInCurrentWindow get() = false
        override fun openFitInCurrentWindow(fitHandle: FitHandle) = openFitInSecondaryWindow(fitHandle)
        override fun openFitInSecondaryWindow(fitHandle: FitHandle) = this@IxlavikWindowManager.openFitInSecondaryWindow(fitHandle)
    }

    var marketTreeWindowState: SimpleSavedWindowState by mutableStateOf(
        if (settings.marketTreeWindow.open) SimpleSavedWindowState.Open(settings.marketTreeWindow) else SimpleSavedWindowState.Closed
    )
        private set

    fun showMarketTreeWindow() {
        (marketTreeWindowState as? SimpleSavedWindowState.Open)?.let {
            it.bringWindowToFront()
            return
        }
        settings.marketTreeWindow.open = true
        marketTreeWindowState = SimpleSavedWindowState.Open(settings.marketTreeWindow)
    }

    fun closeMarketTreeWindow() {
        settings.marketTreeWindow.open = false
        marketTreeWindowState = SimpleSavedWindowState.Closed
    }

    /**
     * The pane the settings window shows; null while it is closed.
     */
    var settingsWindowPane: SettingsPane? by mutableStateOf(null)
        private set

    internal val settingsWindow = IxlavikWindowInfo()

    fun showSettingsWindow(pane: SettingsPane = settingsWindowPane ?: SettingsPane.entries.first()) {
        settingsWindowPane = pane
        settingsWindow.bringWindowToFront()
    }

    fun closeSettingsWindow() {
        settingsWindowPane = null
    }

    /**
     * The item type whose info the item info window shows; null while it is closed.
     */
    var itemInfoWindowItemType: EveItemType? by mutableStateOf(null)
        private set

    internal val itemInfoWindow = IxlavikWindowInfo()

    fun showItemInfoWindow(itemType: EveItemType) {
        itemInfoWindowItemType = itemType
        itemInfoWindow.bringWindowToFront()
    }

    fun closeItemInfoWindow() {
        itemInfoWindowItemType = null
    }

    var tournamentWindowState: TournamentWindowState by mutableStateOf(
        (settings.tournamentWindow.getTournamentDescriptor() ?: Doctrines.takeIf { settings.doctrinesWindow.open })
            ?.let { TournamentWindowState.Open(it, settings.tournamentWindow) }
            ?: TournamentWindowState.Closed
    )
        private set

    /**
     * Shows the compositions of the tournament (or the doctrines) in the tournament window.
     */
    fun showTournamentWindow(tournamentDescriptor: TournamentDescriptor) {
        val state = tournamentWindowState
        if ((state is TournamentWindowState.Open) && (state.tournamentDescriptor == tournamentDescriptor)) {
            state.bringWindowToFront()
            return
        }
        settings.tournamentWindow.setTournamentDescriptor(tournamentDescriptor)
        settings.doctrinesWindow.open = tournamentDescriptor == Doctrines
        tournamentWindowState = TournamentWindowState.Open(tournamentDescriptor, settings.tournamentWindow)
    }

    fun closeTournamentWindow() {
        settings.tournamentWindow.setTournamentDescriptor(null)
        settings.doctrinesWindow.open = false
        tournamentWindowState = TournamentWindowState.Closed
    }

    var graphsWindowState: GraphsWindowState by mutableStateOf(GraphsWindowState.Closed)
        private set

    /**
     * Opens the graphs window for the fit; brings it to the front if it is already open.
     */
    fun showGraphsWindow(fitHandle: FitHandle?) {
        (graphsWindowState as? GraphsWindowState.Open)?.let {
            it.bringWindowToFront()
            return
        }
        graphsWindowState = GraphsWindowState.Open(settings.graphs, fitHandle)
    }

    /**
     * Opens the graphs window on the damage of the composition's ships.
     */
    fun showCompositionDamageGraphWindow(composition: Composition) {
        (graphsWindowState as? GraphsWindowState.Open)?.window?.toFront()
        graphsWindowState = GraphsWindowState.Open(settings.graphs, initialFitHandle = null, composition = composition)
    }

    fun closeGraphsWindow() {
        graphsWindowState = GraphsWindowState.Closed
    }

    /**
     * All the windows other than the main window.
     */
    @Composable
    fun AllSecondaryWindows() {
        LaunchedEffect(Unit) {
            restoreSecondaryFitWindows()
        }
        CompositionLocalProvider(LocalFitOpener provides fitOpener) {
            SecondaryFitWindows()
            MarketTreeWindow()
            SettingsWindow()
            ItemInfoWindow()
            TournamentWindow()
            (graphsWindowState as? GraphsWindowState.Open)?.let {
                key(it) {
                    GraphsWindow(it, ::closeGraphsWindow)
                }
            }
        }
    }
}
