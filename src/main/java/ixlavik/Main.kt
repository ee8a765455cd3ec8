/*
 * Starts the desktop program and builds its window tree. `main` first checks for another running
 * instance, then prepares the user directories and log streams. It loads Skiko and the EVE data on
 * IO threads while settings load on the calling thread, then starts the Compose application. The
 * `AppState` status selects what the main window shows: a loading screen, a failure screen or the
 * full UI. Only once the status is `Initialized` do the menu bar, the secondary windows and the
 * background token-refresh and release-check loops start. Warm-up renders a sample fit offscreen
 * through `OffscreenApplicationUi`, which supplies the composition locals a real window would
 * provide.
 */
package ixlavik

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposeUiFlags
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.useLegacyRenderNodeLayers
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindowState
import compose.utils.TooltipHost
import compose.utils.WindowState
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import io.github.vinceglb.filekit.FileKit
import java.awt.EventQueue
import java.io.File
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.SwingUtilities
import kotlin.random.Random
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ixlavik.esi.refreshEveSsoTokens
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.AboutDialog
import ixlavik.ui.FitOpener
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.MainWindowContent
import ixlavik.ui.MainWindowMenuBar
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.market.MiniMarketTree
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.ProvideStandardDialogs
import ixlavik.ui.widgets.StandardDialogs
import ixlavik.utils.ProvideAdditionalWindowExceptionHandler
import ixlavik.utils.TeeOutputStream
import ixlavik.utils.currentTimeMillis

/**
 * Applied both to the remembered window state and to the window itself, so the saved size and the
 * live window share the same lower bound.
 */
private val MainWindowMinimumSize = DpSize(1300.dp, 600.dp)

/**
 * Fills the whole window with the theme background and centres its content; both splash screens
 * below use it.
 */
@Composable
private fun SplashScreenLayout(
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize().background(IxlavikTheme.colors.base().background),
        contentAlignment = Alignment.Center,
        content = content
    )
}

@Composable
private fun AppLoading(
    message: String
) {
    SplashScreenLayout {
        Text(
            text = message,
            style = IxlavikTheme.textStyles.hugeTitle,
        )
    }
}

/**
 * Shown when loading fails; the only way out is the Close button, which ends the process with exit
 * status 1.
 */
@Composable
private fun AppLoadingFailed(
    message: String
) {
    SplashScreenLayout {
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxlarge), Alignment.Start) {
            Text(
                text = message,
                textAlign = TextAlign.Center,
                style = IxlavikTheme.textStyles.hugeTitle,
            )
            IxlavikTheme.RaisedButtonWithText(
                text = "Close",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onClick = { exitProcess(1) }
            )
        }
    }
}

/**
 * Picks the screen for the current status; while warming up, a fixed message is shown rather than
 * one carried by the status.
 */
@Composable
private fun MainWindowContent(state: AppState) {
    when (val status = state.status) {
        is AppState.Status.Initializing -> AppLoading(status.message)
        is AppState.Status.WarmingUp -> AppLoading("Warming up")
        is AppState.Status.Initialized -> MainWindowContent()
        is AppState.Status.Failed -> AppLoadingFailed(status.message)
    }
}

/**
 * Adds a handler that writes each composition exception's stack trace to a crash log in
 * `LOGS_DIR`, named with a timestamp to the second. The handler is remembered, so one instance
 * serves the whole composition.
 */
@ExperimentalComposeUiApi
@Composable
private fun ProvideCompositionExceptionsLogger(content: @Composable () -> Unit) {
    val handler = remember {
        WindowExceptionHandler { exception ->
            val dateStr = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date())
            val crashLogFile = File(IxlavikPaths.LOGS_DIR, "crashlog_$dateStr.txt")
            crashLogFile.writeText(exception.stackTraceToString())
        }
    }
    ProvideAdditionalWindowExceptionHandler(handler, content)
}

@OptIn(ExperimentalComposeUiApi::class)
fun main(): Unit = runBlocking {
    // Any exception thrown by the single-instance check is swallowed, and startup carries on as if
    // this were the first instance.
    runCatching {
        if (!SingleAppInstanceManager.ensureFirstAppInstance("Ixlavik")) {
            println("Application is already running; shutting down this one")
            exitProcess(0)
        }
    }
    // Runs before `configureStdStreams`, which opens a file inside `IxlavikPaths.LOGS_DIR`.
    IxlavikPaths.createUserDirs()
    configureStdStreams()
    FileKit.init(appId = "Ixlavik")
    // Skiko loading and EVE data loading run concurrently on IO threads, while settings load on
    // this thread and their load time is printed.
    val skikoLoading = launch(Dispatchers.IO) { loadSkiko() }
    val eveDataDeferred = async(Dispatchers.IO) { loadEveData() }
    measureTimedValue { IxlavikContext.loadSettings() }
        .let { (_, loadingSettingsTime) ->
            println("Loading settings took ${loadingSettingsTime.toString(DurationUnit.MILLISECONDS, 0)}")
        }
    // Skiko must finish loading before any Compose UI is created; the EVE data is not awaited
    // here, and its `Deferred` is handed to `appStartup` instead.
    skikoLoading.join()
    ComposeUiFlags.useLegacyRenderNodeLayers = true
    FileKit.init(appId = "Ixlavik")
    application {
        ProvideCompositionExceptionsLogger {
            // Starts in `Initializing`; `appStartup` then runs once in the window's composition
            // and drives the status from there.
            val appState = remember { AppState(AppState.Status.Initializing("Initializing")) }
            LaunchedEffect(Unit) {
                appStartup(appState, eveDataDeferred)
            }
            IxlavikWindows(appState)
            LaunchOnStartupIoProcesses(appState)
        }
    }
}

/**
 * Sends stdout and stderr to the console and to the same `log.txt`. Opening the file with
 * `outputStream()` truncates any log left from a previous run.
 */
private fun configureStdStreams() {
    val consoleDumpFile = File(IxlavikPaths.LOGS_DIR, "log.txt")
    val stdoutToFile = consoleDumpFile.outputStream().let(::PrintStream)
    System.setOut(PrintStream(TeeOutputStream(System.out, stdoutToFile)))
    System.setErr(PrintStream(TeeOutputStream(System.err, stdoutToFile)))
}

@Composable
private fun ApplicationScope.IxlavikWindows(
    appState: AppState,
) {
    // Restores the main window's position and size from the saved settings, falling back to the
    // given defaults and enforcing the minimum size.
    val mainWindowState = rememberWindowStateAndUpdateSettings(
        settings = IxlavikContext.settings.mainWindow,
        defaultPosition = { WindowPosition.PlatformDefault },
        defaultSize = { IxlavikTheme.sizes.mainWindowDefaultSize },
        minSize = MainWindowMinimumSize,
    )
    val coroutineScope = rememberCoroutineScope()
    val windowManager = remember { IxlavikWindowManager(mainWindowState, coroutineScope) }
    CompositionLocalProvider(
        LocalIxlavikWindowManager provides windowManager,
    ) {
        IxlavikTheme {
            MainWindow(appState, mainWindowState)
            // Secondary windows open only once the status is `Initialized`, and then only after a
            // 200 ms delay. Because `delayPassed` is remembered inside this branch, the flag is
            // discarded if the status later changes, and the delay restarts on the next entry.
            if (appState.status == AppState.Status.Initialized) {
                var delayPassed by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) {
                    delay(200.milliseconds)
                    delayPassed = true
                }
                if (delayPassed) {
                    windowManager.AllSecondaryWindows()
                }
            }
        }
    }
    // When another instance asks this one to come forward, the callback may arrive on any thread,
    // so the window work is posted to the Swing event thread.
    LaunchedEffect(windowManager) {
        SingleAppInstanceManager.setBringToFrontCallback {
            SwingUtilities.invokeLater {
                windowManager.bringMainWindowToFront()
            }
        }
    }
}

@Composable
private fun ApplicationScope.MainWindow(
    appState: AppState,
    windowState: WindowState,
) {
    val activeTournamentId = IxlavikContext.settings.activeTournamentId
    // The title is recomputed only when the active tournament changes; an unknown or absent id
    // gives the plain title.
    val windowTitle = remember(activeTournamentId) {
        val descriptor = activeTournamentId?.let { tournamentDescriptorById[it] }
        if (descriptor == null) {
            "Ixlavik"
        } else {
            "Ixlavik  \u00B7  ${descriptor.name}"
        }
    }
    // Assigned while the window content composes and read only by `onCloseRequest`, so the content
    // has to be composed before a close request arrives.
    lateinit var dialogs: StandardDialogs
    val exceptionHandler = remember { MainWindowExceptionHandler() }
    exceptionHandler.ProvideMainWindowExceptionHandlerFactory {
        IxlavikWindow(
            onCloseRequest = {
                if (exceptionHandler.exceptionThrown) {
                    exitApplication()
                } else {
                    dialogs.showConfirmDialog(
                        text = "Quit Ixlavik?",
                        confirmButtonText = "Quit",
                        onConfirm = {
                            IxlavikContext.close()
                            exitApplication()
                        }
                    )
                }
            },
            state = windowState,
            title = windowTitle,
            minSize = MainWindowMinimumSize,
        ) {
            dialogs = LocalStandardDialogs.current
            MainWindowContent(appState)
            // The menu bar is added only once initialization has completed.
            if (appState.status == AppState.Status.Initialized)
                MainWindowMenuBar()
            val windowManager = LocalIxlavikWindowManager.current
            LaunchedEffect(windowManager, window) {
                mainWindowEffect(windowManager, window)
            }
            // Warm-up is started from inside the main window because it needs that window's
            // density and must run on the event dispatch thread.
            if (appState.status == AppState.Status.WarmingUp) {
                val density = LocalDensity.current
                LaunchedEffect(Unit) {
                    warmupEffect(density, appState, windowManager)
                }
            }
            AboutDialog(window)
        }
    }
}

/**
 * Renders a sample fit offscreen a few times, so that the UI code paths are warmed up.
 */
suspend fun IxlavikContext.warmup(density: Density) {
    // Throws `IllegalStateException` if it is called from any thread other than the AWT event
    // dispatch thread.
    check(EventQueue.isDispatchThread()) {
        "Warmup must be done on the main thread because ImageComposeScene can't be used concurrently with another composition"
    }
    measureTimedValue {
        val caracal = eveData.shipType("Caracal")
        val neut = eveData.moduleType("Small Energy Neutralizer I")
        val boostor = eveData.moduleType("Small Capacitor Booster I")
        val capBoosterCharge = eveData.chargeType("Cap Booster 100")
        val damageControl = eveData.moduleType("Damage Control I")
        // Each of the three passes builds a new fit inside the temporary fit scope, renders a
        // 1000×1000 offscreen scene of the fit editor, the stats and the market tree, and then
        // removes the fit. The whole run is timed and printed.
        fits.withTemporaryFit(caracal) {
            repeat(3) {
                val fit = modify {
                    buildFit(caracal, neut, boostor, damageControl, capBoosterCharge)
                }
                renderComposeScene(
                    width = 1000,
                    height = 1000,
                    density = density,
                ) {
                    OffscreenApplicationUi {
                        FitEditor(fit)
                        FitStats(fit)
                        // Given one root group, the label "Warmup", a filter that accepts
                        // everything and two no-op callbacks.
                        MiniMarketTree(
                            listOf(eveData.marketGroups.shipEquipment),
                            "Warmup",
                            { true },
                            {},
                            {},
                        )
                    }
                }
                modify {
                    remove(fit)
                }
            }
        }
    }.let { (_, warmupTime) ->
        println("Warmup took ${warmupTime.toString(DurationUnit.MILLISECONDS, 0)}")
    }
}

/**
 * Makes a new ship fit and adds three modules, each with a third argument of 0. The neut and
 * boostor are set to `ACTIVE`, and the boostor is loaded with the cap booster charge before
 * activation; the damage control keeps whatever state `fitModule` gives it.
 */
private fun FittingEngine.ModificationScope.buildFit(
    caracal: ShipType,
    neut: ModuleType,
    boostor: ModuleType,
    damageControl: ModuleType,
    capBoosterCharge: ChargeType
): Fit {
    return newFit(caracal).apply {
        fitModule(this, neut, 0).also {
            setState(it, Module.State.ACTIVE)
        }
        fitModule(this, boostor, 0).also {
            setCharge(it, capBoosterCharge)
            setState(it, Module.State.ACTIVE)
        }
        fitModule(this, damageControl, 0)
    }
}

/**
 * Paints the AWT window's own background in the theme background colour, and repaints it whenever
 * the window or the colour changes.
 */
@Composable
fun WindowScope.windowBackgroundFlashingOnCloseWorkaround() {
    val backgroundColor = IxlavikTheme.colors.base().background
    LaunchedEffect(window, backgroundColor) {
        window.background = java.awt.Color(backgroundColor.toArgb())
    }
}

/**
 * Supplies the composition locals that screens expect from a real window, so they can be composed
 * offscreen. Fit opening is a no-op that still reports it can open fits in the current window, and
 * the window state sits at position (0, 0).
 */
@Composable
fun OffscreenApplicationUi(content: @Composable () -> Unit) {
    val fitOpener = object : FitOpener {
        override val canOpenFitsInCurrentWindow: Boolean
            get() = true

        override fun openFitInCurrentWindow(fitHandle: FitHandle) {}

        override fun openFitInSecondaryWindow(fitHandle: FitHandle) {}
    }
    val coroutineScope = rememberCoroutineScope()
    val mainWindowState = WindowState(
        LocalWindowInfo.current,
        WindowPosition(0.dp, 0.dp),
        LocalDensity.current,
    )
    val windowManager = remember { IxlavikWindowManager(mainWindowState, coroutineScope) }
    IxlavikTheme {
        CompositionLocalProvider(
            LocalIxlavikWindowManager provides windowManager,
            LocalWindowState provides mainWindowState,
            LocalSnackbarHostState provides remember { SnackbarHostState() },
            LocalFitOpener provides fitOpener,
            LocalKeyShortcutsManager provides remember { KeyShortcutsManager() },
        ) {
            ProvideStandardDialogs {
                TooltipHost {
                    content()
                }
            }
        }
    }
}

@Composable
private fun LaunchOnStartupIoProcesses(appState: AppState) {
    // `collectLatest` cancels the handler for the previous status whenever the status changes. The
    // background loops therefore run only while the status stays `Initialized`.
    LaunchedEffect(Unit) {
        snapshotFlow { appState.status }
            .collectLatest { status ->
                status.onStatusChanged()
            }
    }
}

/**
 * Once the program is initialized, runs the background jobs: the sign-on token refresh and the
 * release check.
 */
private suspend fun AppState.Status.onStatusChanged() {
    if (this == AppState.Status.Initialized) {
        // `coroutineScope` suspends until both loops end; since they never return on their own,
        // that happens only when `collectLatest` cancels them.
        coroutineScope {
            launch { periodicallyRefreshEveSsoTokens() }
            launch { checkLatestIxlavikReleases() }
        }
    }
}

/**
 * Waits 30 seconds after initialization and then checks once a day. Each character skill set whose
 * tokens were last refreshed at least one day ago is refreshed; for example, tokens refreshed 25
 * hours ago are refreshed, while tokens refreshed 23 hours ago wait for the next pass. A failed
 * refresh is only logged and is retried a day later.
 */
private suspend fun periodicallyRefreshEveSsoTokens() {
    delay(30.seconds)
    while (true) {
        val skillSets = IxlavikContext.skillSets
        val currentUtcMillis = currentTimeMillis()
        for (skillSet in skillSets.userHandles) {
            if (!skillSet.isCharacterSkillSet) {
                continue
            }
            val lastRefreshedUtcMillis = skillSet.getSsoTokens().lastRefreshedUtcMillis
            if (currentUtcMillis >= lastRefreshedUtcMillis + 1.days.inWholeMilliseconds) {
                val charName = skillSet.getSsoTokens().characterName
                println("Refreshing SSO tokens for \"$charName\"")
                val refreshResult = skillSet.getSsoTokens().refreshEveSsoTokens().result
                if (refreshResult.isSuccess) {
                    println("Successfully refreshed SSO tokens for \"$charName\"")
                    // Only a successful refresh stores the new tokens back into the skill sets.
                    skillSets.setEveSsoTokens(skillSet, refreshResult.value())
                } else {
                    println("Failed to refresh SSO tokens for \"$charName\": ${refreshResult.failure()}")
                }
            }
        }
        delay(1.days)
    }
}

/**
 * Starts 20 seconds after initialization. After a successful fetch it stores the release version
 * codes and waits a day. After a failure it waits a random 10 to 30 minutes, since `nextInt`'s
 * upper bound of 31 is exclusive.
 */
private suspend fun checkLatestIxlavikReleases() {
    delay(20.seconds)
    while (true) {
        println("Fetching latest release versions from $IxlavikReleasesUrl")
        val fetchEvent = loadLatestIxlavikReleases()
        if (fetchEvent.isSuccess) {
            println("Successfully fetched latest release versions")
            IxlavikContext.settings.ixlavikReleases.updateReleaseVersionCodes(fetchEvent.value())
            delay(1.days)
        } else {
            System.err.println(fetchEvent.failure())
            delay(Random.nextInt(10, 31).minutes)
        }
    }
}
