package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.WindowExceptionHandler
import eve.data.EveData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import ixlavik.utils.ProvideAdditionalWindowExceptionHandler
import org.jetbrains.skiko.Library

/**
 * Loads Skiko's native library, which draws the UI.
 */
fun loadSkiko() = Library.load()

/**
 * Opens the user's files with the game data once it is loaded, moving [appState] from
 * Initializing to WarmingUp, or to Failed with the reason when something can't be loaded.
 */
suspend fun appStartup(appState: AppState, eveDataDeferred: Deferred<EveData>) {
    try {
        appState.status = AppState.Status.Initializing("Loading game data")
        val eveData = eveDataDeferred.await()
        appState.status = AppState.Status.Initializing("Loading fits")
        withContext(Dispatchers.IO) {
            IxlavikContext.initialize(eveData)
        }
        appState.status = AppState.Status.WarmingUp
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        appState.status = AppState.Status.Failed("Ixlavik failed to start:\n${e.message ?: e.toString()}")
    }
}

/**
 * Warms the UI up and then moves [appState] to Initialized; runs in the main window.
 */
suspend fun warmupEffect(density: Density, appState: AppState, @Suppress("unused") windowManager: IxlavikWindowManager) {
    IxlavikContext.warmup(density)
    appState.status = AppState.Status.Initialized
}

/**
 * Tells the window manager of the main window while it is shown.
 */
suspend fun mainWindowEffect(windowManager: IxlavikWindowManager, window: ComposeWindow) {
    windowManager.mainWindow.window = window
    try {
        awaitCancellation()
    } finally {
        windowManager.mainWindow.window = null
    }
}

/**
 * Notes whether an exception was thrown in the main window, after which the window closes without
 * asking.
 */
class MainWindowExceptionHandler {

    @Volatile
    var exceptionThrown = false
        private set

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun ProvideMainWindowExceptionHandlerFactory(content: @Composable () -> Unit) {
        val handler = remember { WindowExceptionHandler { exceptionThrown = true } }
        ProvideAdditionalWindowExceptionHandler(handler, content)
    }
}
