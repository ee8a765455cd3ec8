/*
 * Writes a small Pyfa-style SQLite database under target/test-pyfa-home and imports it in two
 * ways. One is the UI flow of rememberFitsImportExport with user.home pointed at that directory;
 * the other is a direct call to loadFitsFromPyfa. The checks cover module positions and states, a
 * mutated module's CPU, charges, command and projected links and booster side effects. One
 * imported fit also goes out and back through EFT text and XML. Both tests rebuild the database
 * first, so neither depends on the other having run.
 */
package ixlavik.formats

import androidx.compose.ui.test.*
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.fitting.items.Module
import ixlavik.loadEveData
import ixlavik.storage.StoredFit
import java.io.File
import java.sql.DriverManager
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

@OptIn(ExperimentalTestApi::class)
class FitsImportExportTest {

    private val eveData = loadEveData()

    /**
     * Absolute, so that setting user.home to it makes the import look for .pyfa/saveddata.db
     * inside this directory.
     */
    private val home = File("target/test-pyfa-home").absoluteFile

    private val database = File(home, ".pyfa/saveddata.db")

    /**
     * Brawler: a neutralizer, a capacitor booster with its charge, a Damage Control mutated to 27 CPU, an empty low slot
     * and an offline Ballistic Control System, two Hobgoblins and cargo; Booster, which boosts Brawler, is the target
     * of two of Brawler and takes a Blue Pill with one of its side effects on; and a fit of an unknown ship.
     */
    private fun makePyfaDatabase() {
        database.parentFile.mkdirs()
        // The old file is deleted because CREATE TABLE fails on a table that already exists. Each
        // run therefore starts from empty tables.
        database.delete()
        DriverManager.getConnection("jdbc:sqlite:$database").use { connection ->
            connection.createStatement().use { statement ->
                for (table in listOf(
                    "fits(ID, name, shipID, modeID)",
                    "modules(ID, fitID, itemID, baseItemID, chargeID, state, position, dummySlot, mutaplasmidID, projected)",
                    "mutators(moduleID, attrID, value)", "mutatorsDrones(groupID, attrID, value)",
                    "drones(groupID, fitID, itemID, baseItemID, amount, amountActive, mutaplasmidID, projected)",
                    "cargo(fitID, itemID, amount)", "implants(ID, itemID, active)", "fitImplants(fitID, implantID)",
                    "boosters(ID, fitID, itemID, active)", "boosterSideEffects(boosterID, effectID, active)",
                    "commandFits(boostedID, boosterID, active)", "projectedFits(sourceID, victimID, amount, active)"
                )) statement.executeUpdate("CREATE TABLE $table")
            }
            // The number of placeholders comes from the first row, so every row passed in must
            // have that many values. JDBC parameter indices start at 1.
            fun insert(table: String, vararg rows: List<Any?>) =
                connection.prepareStatement("INSERT INTO $table VALUES (${rows[0].joinToString { "?" }})").use { statement ->
                    for (row in rows) {
                        row.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
                        statement.executeUpdate()
                    }
                }
            insert("fits", listOf(1, "Brawler", 621, null), listOf(2, "Booster", 621, null), listOf(3, "Lost", 99999, null))
            // Module 4 sits at position 1 with dummySlot 1, and module 5 at position 2 with state
            // -1. The test expects an empty slot and an OFFLINE module at those positions. Module
            // 3 carries a base item and a mutaplasmid id.
            insert(
                "modules",
                listOf(1, 1, 533, 0, 0, 1, 0, 0, 0, 0),
                listOf(2, 1, 1183, 0, 3554, 1, 0, 0, 0, 0),
                listOf(3, 1, 52227, 2046, 0, 1, 0, 0, 52224, 0),
                listOf(4, 1, 0, 0, 0, 0, 1, 1, 0, 0),
                listOf(5, 1, 12274, 0, 0, -1, 2, 0, 0, 0),
                listOf(6, 2, 42529, 0, 0, 1, 0, 0, 0, 0),
            )
            // Gives module 3 the value 27.0, which the test later reads back as its CPU need.
            insert("mutators", listOf(3, 50, 27.0))
            insert("drones", listOf(1, 1, 2454, 0, 2, 2, 0, 0))
            insert("cargo", listOf(1, 3554, 10))
            insert("boosters", listOf(1, 2, 10156, 1))
            // Side effect 2950 is active and 2951 is not, so only 2950 may come back enabled.
            insert("boosterSideEffects", listOf(1, 2950, 1), listOf(1, 2951, 0))
            insert("commandFits", listOf(1, 2, 1))
            // Fit 1 is the source and fit 2 the victim, with amount 2. This is why Booster has two
            // hostile effects, both from Brawler.
            insert("projectedFits", listOf(1, 2, 2, 1))
        }
    }

    @Test
    fun `the Pyfa import brings in the fits with a mutated module and their links, and reports an unknown ship`() {
        makePyfaDatabase()
        IxlavikPaths.createUserDirs()
        // The user files are not cleared here, so older fits may remain. The checks below
        // therefore use only the last two handles.
        runBlocking {
            IxlavikContext.close()
            IxlavikContext.loadSettings()
            IxlavikContext.initialize(eveData)
        }
        val userHome = System.getProperty("user.home")
        // Moves the home directory so the import finds the test database. It is restored in
        // finally even if the UI checks fail.
        System.setProperty("user.home", home.path)
        try {
            runComposeUiTest {
                lateinit var importExport: FitsImportExport
                setContent { importExport = rememberFitsImportExport() }
                importExport.importFromPyfa()
                onNodeWithText("Found Pyfa database at:").assertExists()
                onNodeWithText("Use This File").performClick()
                // Up to 20 seconds for the result. Lost has an unknown ship, so only 2 of the 3
                // fits are imported.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Imported 2 of 3 fits.", substring = true).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Lost (Unknown Ship)", substring = true).assertExists()
            }
        } finally {
            System.setProperty("user.home", userHome)
        }
        val fits = IxlavikContext.fits
        // The two imported fits come last, in the order of their Pyfa ids: Brawler, then Booster.
        val (brawler, booster) = fits.handles.takeLast(2).map { fits.engineFitOf(it) }
        val lows = brawler.modules.slotsInRack(ModuleSlotType.LOW).map { it?.type?.name to it?.state }
        assertEquals(listOf("Abyssal Damage Control" to Module.State.ACTIVE, null to null, "Ballistic Control System I" to Module.State.OFFLINE), lows.take(3))
        assertEquals(27.0, brawler.modules.slotsInRack(ModuleSlotType.LOW)[0]!!.cpuNeed.value)
        assertEquals("Cap Booster 100", brawler.modules.slotsInRack(ModuleSlotType.MEDIUM)[0]?.loadedCharge?.type?.name)
        assertEquals(booster, brawler.remoteEffects.command.allExcludingAuxiliary.single().source)
        assertEquals(listOf(brawler, brawler), booster.remoteEffects.hostile.allExcludingAuxiliary.map { it.source })
        assertEquals(listOf(2950), booster.boosters.fitted.single().enabledSideEffects.map { it.effectId })
        IxlavikContext.close()
    }

    @Test
    fun `a fit exported and imported back is equal, and bad text is refused`() {
        makePyfaDatabase()
        // Read straight from the database with no context. Index 0 is Brawler, the first fit that
        // imports.
        val fit = loadFitsFromPyfa(eveData, database).successfulImports[0]
        // The timestamps are zeroed because they are set anew on each import. Only the fit's
        // content is compared.
        fun StoredFit.content() = copy(creationTime = 0, lastModifiedTime = 0)
        val eft = fit.toEft(eveData, EftExportOptions.includeAll)
        // Two copies of the text separated by a blank line, with extra newlines around them, must
        // parse as two fits. The second must equal the original.
        assertEquals(fit.content(), fitsFromText(eveData, "\n$eft\n\n$eft").successfulImports[1].content())
        val fromXml = fitsFromXml(eveData, fitsToXml(eveData, listOf(fit))).successfulImports.single()
        // Only the low slots, drones and cargo are compared after the XML round trip.
        assertEquals(fit.lowSlotRack.map { it?.itemId }, fromXml.lowSlotRack.map { it?.itemId })
        assertEquals(fit.droneGroups to fit.cargoItems, fromXml.droneGroups to fromXml.cargoItems)

        // Text without the bracketed header line is refused with an exception. A header naming an
        // unknown ship is instead reported as an unsuccessful import.
        assertFailsWith<IllegalArgumentException> { fitsFromText(eveData, "Caracal\nDamage Control I") }
        assertEquals(listOf(UnloadedFit("Fit", "Unknown")), fitsFromText(eveData, "[Unknown, Fit]").unsuccessfulImports)
    }
}
