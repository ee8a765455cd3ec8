/*
 * Tests the code that fetches releases, refreshes sign-on tokens and loads market prices, each
 * against a local HTTP server started from the stubs package. serve points a system property at
 * that server's URL before the code under test runs, and each server is stopped once its data has
 * been fetched. The token test also stores skill sets in a temporary directory and then reopens
 * them.
 */
package ixlavik

import ixlavik.esi.EveSsoTokens
import ixlavik.esi.refreshEveSsoTokens
import ixlavik.fitting.FittingEngine
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import stubs.startEveSsoServer
import stubs.startMarketPricesServer
import stubs.startReleasesServer

/**
 * The services that fetch from outside servers, through the stand-ins of stubs/.
 */
class StandInsTest {

    /**
     * JUnit creates this directory for the test and removes it afterwards; the skill set file is
     * written inside it.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Builds the URL from the port the server was bound to; the property must be set before the
     * code that reads it makes its request.
     */
    private fun serve(property: String, server: com.sun.net.httpserver.HttpServer, path: String) =
        System.setProperty(property, "http://localhost:${server.address.port}$path")

    @Test
    fun `the newest release of the upgrade lane is chosen from the fetched releases`() = runBlocking {
        val server = startReleasesServer(File("stubs/releases.json"))
        serve("ixlavik.releasesUrl", server, "/releases.json")
        val releases = loadLatestIxlavikReleases()
        // The releases have already been fetched, so stopping the server affects only the last
        // check.
        server.stop(0)
        val settings = IxlavikSettings.forTest().ixlavikReleases
        settings.updateReleaseVersionCodes(releases.value())
        // On the default lane, the newest upgradeable release is stable version code 37; on the
        // Beta lane, it is beta 39.
        assertEquals(ReleaseType.Stable to 37, settings.latestUpgradeableReleaseTypeAndVersionCode())
        settings.upgradeLane = ReleaseType.Beta
        assertEquals(ReleaseType.Beta to 39, settings.latestUpgradeableReleaseTypeAndVersionCode())
        assertEquals("2.0.0-beta2", releases.value().get(ReleaseType.Beta)?.versionName)

        assertTrue(loadLatestIxlavikReleases().isFailure)  // The server is gone
    }

    @Test
    fun `refreshed sign-on tokens are stored in the character's skill set`() = runBlocking {
        val server = startEveSsoServer()
        serve("ixlavik.eveSsoTokenUrl", server, "/v2/oauth/token")
        val file = kotlinx.io.files.Path(dir.resolve("skillsets.dat").toString())
        val skillSets = SkillSets(file)
        // lastRefreshedUtcMillis starts at 0, so the refresh must store a larger time, as checked
        // after reopening.
        val oldTokens = EveSsoTokens(90000001, "Pilot", "access-0", "refresh-0", lastRefreshedUtcMillis = 0)
        val handle = skillSets.addSkillSet("Pilot", mapOf(3300 to 4), oldTokens)
        val refresh = handle.getSsoTokens().refreshEveSsoTokens().result
        // Storing the refreshed tokens through the skill sets writes them to the file that is
        // reopened below.
        skillSets.setEveSsoTokens(handle, refresh.value())
        assertTrue(oldTokens.refreshEveSsoTokens().result.isFailure)  // A refresh token is good once
        server.stop(0)
        // Closed before the same file is reopened, so the second SkillSets reads what the first
        // one wrote.
        skillSets.close()

        val reopened = SkillSets(file).userHandles.single()
        assertTrue(reopened.isCharacterSkillSet)
        assertEquals("refresh-1", reopened.getSsoTokens().refreshToken)
        assertTrue(reopened.getSsoTokens().lastRefreshedUtcMillis > 0)
        // The skill level given when adding the skill set, 4, is still there after reopening.
        assertEquals(4, reopened.levelOf(loadEveData().skillTypes.first { it.itemId == 3300 }))
    }

    @Test
    fun `fit prices come from the market prices and the user's prices`() = runBlocking {
        val server = startMarketPricesServer(File("stubs/market-prices.csv"))
        serve("ixlavik.eveMarketPricesUrl", server, "/markets/prices/")
        // The lambda supplies the user's prices by type id and is passed to the price loader along
        // with the fetched market prices.
        val prices = loadEveItemPrices { mapOf(2046 to 100_000.0) }.value()
        server.stop(0)
        val eveData = loadEveData()
        // Unconfined starts the engine's work in this test's thread instead of another one.
        val engine = FittingEngine(eveData, coroutineContext = Dispatchers.Unconfined)
        val fit = engine.modify {
            newFit(eveData.shipType("Caracal")).also { fit ->
                fitModule(fit, eveData.moduleType("Small Capacitor Booster I"), 0).also {
                    setCharge(it, eveData.chargeType("Cap Booster 100"))
                }
                fitModule(fit, eveData.moduleType("Damage Control I"), 0)
                fitModule(fit, eveData.moduleType("Small Energy Neutralizer II"), 0)
                fit.addDroneGroup(eveData.droneType("Hobgoblin I"), 2)
            }
        }
        assertEquals(ItemsPriceInfo(11_500_000.0, false, false), prices.priceInfo(fit.ship))
        // The neutralizer has no market price; the damage control's price is the user's
        assertEquals(ItemsPriceInfo(141_000.0, true, true), prices.priceInfo(fit.modules))
        // 141,000 is shown condensed as 141K, followed by the marks "*†".
        assertEquals("141K*†", prices.priceInfo(fit.modules).toDisplayString(false))
        assertEquals(4 * 1900.0, prices.chargesPrice(fit.modules).price)  // 12 m3 holds four 3 m3 charges
        // The group of two drones is priced at twice the unit price of 3,100.
        assertEquals(2 * 3100.0, prices.priceInfo(fit.drones).price)
    }
}
