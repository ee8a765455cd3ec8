/*
 * Drives the program's start-up through appStartup and warmupEffect until the status is
 * Initialized. It then renders the main window offscreen and makes, renames, tags and searches a
 * fit across a simulated restart. Every test shares IxlavikContext and the files under
 * IxlavikPaths.USER_FILES_DIR, so startAnew or restart has to run before the context is used. The
 * other tests cover a failed game-data load, the single-instance hand-over to a second JVM
 * process, and the start-up release dialog fed by a local releases server.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.WindowState
import ixlavik.ui.FitListTestTags
import ixlavik.ui.MainWindowContent
import ixlavik.ui.OnStartupDialogs
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import stubs.startReleasesServer

/**
 * The program's start, as `main` runs it, and its main window.
 */
@OptIn(ExperimentalTestApi::class)
class StartupTest {

    /**
     * Loaded once per test instance. It is handed to appStartup as an already completed deferred
     * and to IxlavikContext.initialize on each restart.
     */
    private val eveData = loadEveData()

    /**
     * Starts with no fits and the default settings.
     */
    private fun startAnew() {
        // The context is closed before its files are deleted. The loadSettings that follows then
        // finds no settings.json, which is how the start gets the default settings.
        IxlavikContext.close()
        IxlavikPaths.createUserDirs()
        // File.delete returns false for a missing file and does not throw, so a run with no
        // earlier files works the same way.
        for (name in listOf("fits.dat", "settings.json"))
            File(IxlavikPaths.USER_FILES_DIR.toString(), name).delete()
        IxlavikContext.loadSettings()
    }

    /**
     * Works like quitting and launching again: close, re-read the settings from disk, then
     * initialize with the same data. Checks made after it therefore test only what was persisted.
     */
    private fun restart() = runBlocking {
        IxlavikContext.close()
        IxlavikContext.loadSettings()
        IxlavikContext.initialize(eveData)
    }

    @Test
    fun `the start reaches Initialized and the main window keeps a fit made and edited in it`() = runComposeUiTest {
        startAnew()
        val appState = AppState(AppState.Status.Initializing("Initializing"))
        // The deferred is already complete, so appStartup has the data at once. It stops at
        // WarmingUp and does not reach Initialized, which is why the warm-up step below is needed.
        runBlocking { appStartup(appState, CompletableDeferred(eveData)) }
        assertEquals(AppState.Status.WarmingUp, appState.status)
        // warmupEffect runs on the Swing dispatcher with a 1:1 Density and a fresh window manager.
        // Only after it has run is the status Initialized.
        runBlocking(kotlinx.coroutines.Dispatchers.Swing) {
            warmupEffect(Density(1f), appState, IxlavikWindowManager(WindowState(), MainScope()))
        }
        assertEquals(AppState.Status.Initialized, appState.status)
        IxlavikContext.settings.analytics.consent = AnalyticsConsent.No

        // starts is Compose state and serves as the key of the content. Incrementing it after
        // restart drops the old composition and builds MainWindowContent again from the reloaded
        // context.
        var starts by mutableIntStateOf(0)
        setContent {
            key(starts) {
                OffscreenApplicationUi { MainWindowContent() }
            }
        }
        onNodeWithText("New Fit").performClick()
        // The test tag sits on an ancestor of the ship field. The editable node is therefore
        // matched as a node with a set-text action below that tag.
        onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(FitListTestTags.NewFitShipField))).performTextInput("Caracal")
        // Enter in the name field creates the fit
        onNode(hasSetTextAction() and hasTestTag(FitListTestTags.NewFitNameField)).performTextInput("Brawler")
        onNode(hasSetTextAction() and hasTestTag(FitListTestTags.NewFitNameField)).performKeyInput { pressKey(Key.Enter) }
        // waitUntil polls until the new fit is in the context. single then fails if more or fewer
        // than one fit was made.
        waitUntil { IxlavikContext.fits.handles.isNotEmpty() }
        val fit = IxlavikContext.fits.handles.single()
        // Each row's tag is derived from its fit handle. Right-clicking the row opens the menu
        // that holds Rename… and Edit Tags….
        onNodeWithTag(FitListTestTags.row(fit)).performMouseInput { rightClick() }
        onNodeWithText("Rename…").performClick()
        onNode(hasSetTextAction() and hasTestTag(FitListTestTags.FitNameField)).performTextReplacement("Kiting Caracal")
        onNodeWithText("OK").performClick()
        onNodeWithTag(FitListTestTags.row(fit)).performMouseInput { rightClick() }
        onNodeWithText("Edit Tags…").performClick()
        // The tag dialog's field carries the FitNameField tag as well. After the restart, "#at21
        // kite" must come back as the two tags at21 and kite.
        onNode(hasSetTextAction() and hasTestTag(FitListTestTags.FitNameField)).performTextReplacement("#at21 kite")
        onNodeWithText("OK").performClick()

        restart()
        // Incremented after restart, so the window is rebuilt only once the context has been
        // reloaded. waitForIdle lets that recomposition finish before anything is checked.
        starts++
        waitForIdle()
        onNodeWithText("Kiting Caracal").assertExists()
        assertEquals(listOf("at21", "kite"), IxlavikContext.fits.handles.single().tags)
        assertEquals("Kiting Caracal", IxlavikContext.settings.mainWindow.getFitHandle()?.name)  // Still open
        // A # term filters by tag. The fit has no rifter tag, so it disappears; "#AT21" brings it
        // back, which shows that tag search ignores case.
        onNode(hasSetTextAction() and hasTestTag(FitListTestTags.SearchField)).performTextInput("#rifter")
        onNodeWithText("Kiting Caracal").assertDoesNotExist()
        onNode(hasSetTextAction() and hasTestTag(FitListTestTags.SearchField)).performTextReplacement("#AT21")
        onNodeWithText("Kiting Caracal").assertExists()
    }

    @Test
    fun `a start without the game data fails with the reason`() = runBlocking {
        startAnew()
        val appState = AppState(AppState.Status.Initializing("Initializing"))
        // The deferred fails with an IllegalStateException. appStartup has to turn that into a
        // Failed status whose message contains the exception's text.
        appStartup(appState, CompletableDeferred<eve.data.EveData>().apply { completeExceptionally(IllegalStateException("no data")) })
        val status = assertIs<AppState.Status.Failed>(appState.status)
        assertTrue("no data" in status.message)
    }

    @Test
    fun `a second start hands over to the first and exits`() {
        // The test JVM and each child process get the same java.io.tmpdir, so the child can find
        // the port that the first instance writes. The property is restored in finally, so the
        // rest of this JVM goes back to the default temporary directory.
        val tmpDir = File("target/test-tmp").apply { mkdirs() }
        val defaultTmpDir = System.getProperty("java.io.tmpdir")
        System.setProperty("java.io.tmpdir", tmpDir.path)
        val broughtToFront = CountDownLatch(1)
        try {
            // Makes this test JVM the first instance. It must return true, otherwise the second
            // starts below would have nothing to hand over to.
            assertTrue(SingleAppInstanceManager.ensureFirstAppInstance("Ixlavik"))
        } finally {
            System.setProperty("java.io.tmpdir", defaultTmpDir)
        }
        Thread.sleep(500)  // The first instance writes its port
        fun secondStart() {
            // Starts MainKt in a child JVM with this JVM's classpath, the shared tmpdir and the
            // same user files directory. Standard error is merged into standard output, so a
            // single readText captures all of its output.
            val secondStart = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path,
                "-cp", System.getProperty("java.class.path"),
                "-Djava.io.tmpdir=${tmpDir.path}",
                "-Dixlavik.userFilesDir=${IxlavikPaths.USER_FILES_DIR}",
                "ixlavik.MainKt"
            ).redirectErrorStream(true).start()
            // readText blocks until the child closes its output. waitFor then limits the wait for
            // it to exit to 60 seconds.
            val output = secondStart.inputStream.bufferedReader().readText()
            assertTrue(secondStart.waitFor(60, TimeUnit.SECONDS))
            // The child's output is used as the assertion message, so a failure shows what the
            // second start printed.
            assertEquals(0, secondStart.exitValue(), output)
            assertTrue("Application is already running" in output, output)
        }
        // One start while the first is still starting, before it can come to the front
        secondStart()
        // The latch is counted down only once this callback is registered. The first secondStart
        // above runs before it exists, and it must still exit 0 with the message.
        SingleAppInstanceManager.setBringToFrontCallback { broughtToFront.countDown() }
        secondStart()
        // Waits at most 10 seconds for the bring-to-front request sent by the second start.
        assertTrue(broughtToFront.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun `the start-up dialog offers a newer release from the stand-in`() = runComposeUiTest {
        startAnew()
        restart()
        // The server serves stubs/releases.json. The system property points the release lookup at
        // its port, read back from server.address, and must be set before
        // loadLatestIxlavikReleases runs.
        val server = startReleasesServer(File("stubs/releases.json"))
        System.setProperty("ixlavik.releasesUrl", "http://localhost:${server.address.port}/releases.json")
        val settings = IxlavikContext.settings
        settings.analytics.consent = AnalyticsConsent.Yes
        // The fetched releases are stored in the settings before the dialog is composed. value()
        // unwraps the result of the load.
        runBlocking { settings.ixlavikReleases.updateReleaseVersionCodes(loadLatestIxlavikReleases().value()) }

        setContent {
            OffscreenApplicationUi { OnStartupDialogs() }
        }
        // fetchSemanticsNodes returns an empty list rather than failing, so the dialog has up to
        // 10 seconds to appear.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Version 1.9.0").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Skip this release").performClick()
        server.stop(0)
        // Skipping the offered release records its version code, 37, as the latest skipped one.
        assertEquals(37, settings.ixlavikReleases.latestSkippedVersionCode)
    }
}
