/*
 * Checks the fit stats panel against numbers derived from the game data, with market prices served
 * from stubs/market-prices.csv by a local HTTP server. Before each test a system property points
 * the context at that server. The context is then initialized and polled until prices arrive, and
 * a Caracal with an active damage control and an active neutralizer is built in the fitting
 * engine. After each test the fit is removed, the context closed and the server stopped.
 */
package ixlavik.ui.fitstats

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.loadEveData
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditorInteraction
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.startMarketPricesServer

@OptIn(ExperimentalTestApi::class)
class FitStatsTest {

    private val eveData = loadEveData()

    /**
     * Started when the test class is instantiated; its port goes into the prices URL set in
     * openContext.
     */
    private val pricesServer = startMarketPricesServer(File("stubs/market-prices.csv"))

    private lateinit var fit: Fit

    @BeforeTest
    fun openContext() = runBlocking {
        // Points the prices URL at the local server before the context is initialized.
        System.setProperty("ixlavik.eveMarketPricesUrl", "http://localhost:${pricesServer.address.port}/markets/prices/")
        IxlavikPaths.createUserDirs()
        IxlavikContext.loadSettings()
        IxlavikContext.initialize(eveData)
        // Checks every 20 ms for up to 10 s; withTimeout throws if prices never arrive, which
        // fails the setup.
        withTimeout(10_000) { while (IxlavikContext.eveItemPrices == null) delay(20) }
        // A fit without skills, so that its values are those of the game data
        fit = IxlavikContext.fits.engine.modify {
            newFit(eveData.shipType("Caracal")) { 0 }.also {
                setState(fitModule(it, eveData.moduleType("Damage Control I"), 0), Module.State.ACTIVE)
                setState(fitModule(it, eveData.moduleType("Small Energy Neutralizer I"), 0), Module.State.ACTIVE)
            }
        }
    }

    @AfterTest
    fun closeContext() {
        // The fit is removed from the engine before the context is closed, so no test fit is left
        // behind.
        runBlocking { IxlavikContext.fits.engine.modify { remove(fit) } }
        IxlavikContext.close()
        pricesServer.stop(0)
    }

    @Test
    fun `the stats show the fit's hitpoints, resistances, capacitor and price`() = runComposeUiTest {
        // 2534.95 + 2057.61 + 3244.65 = 7837.21, shown as 7,837 EHP; stability of 72.2% is shown
        // as 72%, and 11.5M + 85K + 32K = 11.617M is shown as 11.62M.
        setContent { IxlavikTheme { FitStats(fit) } }
        // With the damage control's resonances (shield 0.925, armor 0.9, hull 0.667) against equal damage of all
        // types: shield 1700 / (0.925 + 0.74 + 0.555 + 0.4625)/4 = 2534.95, armor 1250 / (0.45 + 0.495 + 0.675 +
        // 0.81)/4 = 2057.61, hull 1450 / (0.67 * 0.667) = 3244.65
        onNodeWithText("7,837 EHP").assertExists()
        // Hull: 1 - 0.67 * 0.667 = 55.3% against each damage type
        assertEquals(4, onAllNodesWithText("55.3%").fetchSemanticsNodes().size)
        // The neutralizer uses 40 GJ per 12 s; 1125 GJ recharging in 431.25 s: with d = 1 - 0.4 * 3.333 * 431.25 /
        // 1125 = 0.48889, stable at ((1 + sqrt(d)) / 2)² = 72.2%
        onNodeWithText("Stable at 72%").assertExists()
        // The stand-in's prices: Caracal 11.5M, damage control 85K, neutralizer 32K
        onNodeWithText("11.62M ISK").assertExists()
    }

    @Test
    fun `the incoming damage's Edit action asks the fit editor to show the incoming damage`() = runComposeUiTest {
        val fitEditorInteractionSource = FitEditorInteractionSource()
        setContent { IxlavikTheme { FitStats(fit, fitEditorInteractionSource = fitEditorInteractionSource) } }
        // Hovering the Damage row brings up its Edit action.
        onNodeWithText("Damage").performMouseInput { moveTo(center) }
        onNodeWithText("Edit").performClick()
        // tryReceive reads without suspending, and getOrNull yields null if nothing was sent,
        // which fails the check.
        assertEquals(FitEditorInteraction.FocusIncomingDamage, fitEditorInteractionSource.interactions.tryReceive().getOrNull())
    }
}
