/*
 * Tests the tournament window and the composition functions behind it on AllianceTournament21,
 * with fits and compositions made in an emptied user files directory. Each instance empties that
 * directory and reopens the context, so a test starts with no saved fits or compositions; reopen
 * is used again mid-test to check that what was edited was saved. Helpers build fits through
 * modifyAndSave, wrap their handles in Composition.Ship rows and add compositions to the
 * tournament. The UI tests drive TournamentWindowContent with clicks and key presses, then check
 * the displayed texts, the fits' remote effects or the composition read back.
 */
package ixlavik.ui.tournaments

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import androidx.compose.ui.window.WindowState
import compose.utils.TooltipHost
import eve.data.EveData
import ixlavik.CompositionExportOptionSettings
import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.loadEveData
import ixlavik.tournaments.AllianceTournament21
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Doctrines
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ProvideStandardDialogs
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class TournamentWindowTest {

    companion object {
        /**
         * Shared by all instances of the test class and loaded only on first use, so the game data
         * is read once however many tests run.
         */
        val eveData: EveData by lazy { loadEveData() }
    }

    /**
     * Closing comes first, so that the settings, fits and tournaments are then loaded again from
     * the user files, showing only what was saved.
     */
    private fun reopen() = runBlocking {
        IxlavikContext.close()
        IxlavikContext.loadSettings()
        IxlavikContext.initialize(eveData)
    }

    /**
     * Runs for each test instance; the directory is created first, so that listFiles has a
     * directory to list, and everything in it is deleted, so no fit or composition of an earlier
     * test is seen.
     */
    init {
        IxlavikPaths.createUserDirs()
        File(IxlavikPaths.USER_FILES_DIR.toString()).listFiles()?.forEach { it.deleteRecursively() }
        reopen()
    }

    /**
     * Called anew each time, so that after reopen it gives the tournament as it was read back from
     * the user files.
     */
    private fun tournament() = runBlocking { IxlavikContext.tournaments.loadTournament(AllianceTournament21) }

    /**
     * A new fit of [shipName] with the modules (by name; a "-" prefix puts it offline), in slot
     * order of their racks.
     */
    private fun newFit(name: String, shipName: String, vararg moduleNames: String): FitHandle = runBlocking {
        // Fits the modules in the order given, each into the first empty slot of its rack: "Stasis
        // Webifier I", "-Warp Scrambler I" on a Caracal both take medium slots, at 0 and 1, the
        // second set offline.
        val fits = IxlavikContext.fits
        fits.newFit(name, eveData.shipType(shipName)).also { handle ->
            fits.modifyAndSave {
                val fit = fits.engineFitOf(handle)
                for (moduleName in moduleNames) {
                    val type = eveData.moduleType(moduleName.removePrefix("-"))
                    val module = fitModule(fit, type, fit.modules.slotsInRack(type.slotType).indexOfFirst { it == null })
                    setState(module, if (moduleName.startsWith("-")) Module.State.OFFLINE else Module.State.ACTIVE)
                }
            }
        }
    }

    /**
     * The engine's fit of this handle, whose remote effects, modules and drones the tests inspect.
     */
    private fun FitHandle.fit(): Fit = IxlavikContext.fits.engineFitOf(this)

    /**
     * A composition row for the handle's fit; with no amount given, the amount is left null and
     * the row is active.
     */
    private fun ship(handle: FitHandle, amount: Int? = null, active: Boolean = true) =
        Composition.Ship(eveData.shipType(handle.shipTypeId), amount, handle.fitId, active)

    /**
     * Replaces the new composition's rows with the given ones, where null stands for an empty row.
     */
    private fun newComposition(name: String, vararg ships: Composition.Ship?): Composition =
        tournament().addComposition(name).also { it.ships = ships.toList() }

    /**
     * The window manager is remembered, so a recomposition keeps the same one; the tooltip host
     * and standard dialogs wrap the window's content as they do for the window itself.
     */
    private fun ComposeUiTest.showWindow() = setContent {
        val windowManager = remember { IxlavikWindowManager(WindowState(), GlobalScope) }
        CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager) {
            IxlavikTheme {
                TooltipHost {
                    ProvideStandardDialogs {
                        Surface { TournamentWindowContent(AllianceTournament21) }
                    }
                }
            }
        }
    }

    @Test
    fun `a composition made in the window, edited, saved and read back`() = runComposeUiTest {
        newFit("Brawler", "Caracal", "Stasis Webifier I")
        showWindow()
        onNodeWithText("New Composition").performClick()
        // The new composition's name field has the focus; its text is replaced and Enter confirms
        // it.
        onNode(hasSetTextAction() and isFocused()).performTextReplacement("Brawlers")
        onNode(hasSetTextAction() and isFocused()).performKeyInput { pressKey(Key.Enter) }
        onNodeWithText("Add ship").performClick()
        onNodeWithText("Add ship").performKeyInput { pressKey(Key.Enter) }
        onNode(hasSetTextAction() and isFocused()).performTextInput("Carac")
        // Waits up to 5 s for the suggestion, a node with the text that is not the input field,
        // before Enter picks it.
        waitUntilExactlyOneExists(hasText("Caracal") and !hasSetTextAction(), 5000)
        onNode(hasSetTextAction() and isFocused()).performKeyInput { pressKey(Key.Enter) }
        // Alt+Enter on the new Caracal row opens a field where the row's fit is then typed and
        // picked.
        onNodeWithText("Caracal").performKeyInput { withKeyDown(Key.AltLeft) { pressKey(Key.Enter) } }
        onNode(hasSetTextAction() and isFocused()).performTextInput("Braw")
        waitUntilExactlyOneExists(hasText("Brawler") and !hasSetTextAction(), 5000)
        onNode(hasSetTextAction() and isFocused()).performKeyInput { pressKey(Key.Enter) }
        // Raises the row's amount to 2, and T then makes the row inactive, as read back after
        // reopening.
        onNodeWithContentDescription("Add").performClick()
        onNodeWithText("Caracal").performKeyInput { pressKey(Key.T) }
        onNode(hasSetTextAction() and hasText("Notes")).performTextInput("Keep range")
        onNodeWithText("1 Web or Grappler").assertDoesNotExist()  // The only ship is inactive

        // The checks below read the composition and fit back from what was saved, not from the
        // window's state.
        reopen()
        val composition = tournament().compositions.single()
        assertEquals("Brawlers", composition.name)
        assertEquals("Keep range", composition.note)
        val brawler = IxlavikContext.fits.handles.single()
        assertEquals(listOf(ship(brawler, 2, active = false)), composition.ships)
    }

    @Test
    fun `command and repair effects are applied between the active fits, and the changes counted`() = runComposeUiTest {
        // The command ship also carries a shield booster; the reserve starts with a command effect
        // on the command ship, and is made inactive in the composition, so that effect is to be
        // removed.
        val command = newFit("Command", "Caracal", "Shield Command Burst I", "Medium Remote Shield Booster I")
        val logi = newFit("Logi", "Caracal", "Medium Remote Shield Booster I")
        val reserve = newFit("Reserve", "Caracal", "Shield Command Burst I")
        runBlocking {
            IxlavikContext.fits.modifyAndSave { addCommandEffect(target = command.fit(), source = reserve.fit()) }
        }
        // Counts expected: one command effect (command onto logi), four repairs (command onto
        // logi, each logi copy onto command, and the logi copies onto each other, as one effect),
        // one removal (reserve's).
        newComposition("Logistics", ship(command), ship(logi, 2), ship(reserve, active = false), null)
        showWindow()
        onNodeWithText("Logistics").performClick()
        onNodeWithContentDescription("Composition Actions").performClick()
        onNodeWithText("Apply Command and Repair Effects").performClick()
        waitUntilExactlyOneExists(hasText("1 command effects were applied", substring = true), 5000)
        onNodeWithText("4 repair effects were applied", substring = true).assertExists()
        onNodeWithText("1 existing effects were removed", substring = true).assertExists()

        // Names of the sources of a fit's friendly or command effects, sorted so that the order
        // the effects were added in doesn't matter.
        fun Fit.sources(friendly: Boolean) = (if (friendly) remoteEffects.friendly else remoteEffects.command)
            .allExcludingAuxiliary.map { IxlavikContext.fits.handleOf(it.source).name }.sorted()
        // The logi ship's two copies repair the command ship and each other
        assertEquals(listOf("Logi", "Logi"), command.fit().sources(friendly = true))
        assertEquals(emptyList(), command.fit().sources(friendly = false))
        assertEquals(listOf("Command", "Logi"), logi.fit().sources(friendly = true))
        assertEquals(listOf("Command"), logi.fit().sources(friendly = false))

        // Applied again, nothing changes. The first message stays 4 s of the test's clock before the next one shows; the
        // clock is moved past that at once, as waiting moves it a frame at a time, which takes long on a busy machine.
        mainClock.advanceTimeBy(5_000)
        // The click gives the list the focus, and Ctrl+E applies the effects again without the
        // actions menu.
        onAllNodesWithText("Caracal")[0].performClick()
        onAllNodesWithText("Caracal")[0].performKeyInput {
            withKeyDown(Key.CtrlLeft) { pressKey(Key.E) }
        }
        waitUntilExactlyOneExists(hasText("No new effects were applied or removed"), 5000)

        // Two rows of one logi ship each repair each other, as one row of two does
        newComposition("Pair", ship(logi), ship(logi))
        onNodeWithText("Pair").performClick()
        onNodeWithContentDescription("Composition Actions").performClick()
        onNodeWithText("Apply Command and Repair Effects").performClick()
        // With only the logi fit in the pair, the command ship's repair on it is removed, leaving
        // the one effect of the logi fit on itself.
        waitUntil(timeoutMillis = 5000) { logi.fit().sources(friendly = true) == listOf("Logi") }
    }

    @Test
    fun `the utility summary of two fits`() = runComposeUiTest {
        val tackle = newFit("Tackle", "Rifter", "Stasis Webifier I", "-Warp Scrambler I")
        val booster = newFit("Booster", "Caracal", "Shield Command Burst I", "Stasis Webifier II", "Warp Scrambler II", "Guidance Disruptor I")
        val composition = newComposition("Gang", ship(tackle, 3), ship(booster))
        // Each count is of active and offline modules, times the row's amount: the scramblers give
        // 1 active (booster) and 3 offline (tackle ×3), the webs 3 + 1 = 4 active.
        val counts = compositionUtilityCounts(composition)
        assertEquals(
            mapOf(
                Utility.SHIELD_COMMAND_BURST to UtilityCounts(1, 0),
                Utility.WARP_SCRAMBLER_OR_WDFG to UtilityCounts(1, 3),
                Utility.WEBIFIER_OR_GRAPPLER to UtilityCounts(4, 0),
                Utility.GUIDANCE_DISRUPTOR to UtilityCounts(1, 0),
            ),
            counts
        )
        // An electronic warfare drone breaks the tournament's rules
        runBlocking { IxlavikContext.fits.modifyAndSave { booster.fit().addDroneGroup(eveData.droneType("Hornet EC-300"), 1) } }
        assertEquals(
            listOf(null, "Hornet EC-300 is not allowed in the tournament"),
            listOf(tackle, booster).map {
                // Null when the fit is allowed, otherwise the reason; only the booster, with its
                // drone, has one.
                eveData.illegalityInTournamentReason(AllianceTournament21.rules, it.fit().ship.type, it.fit())
            }
        )
        showWindow()
        onNodeWithText("Gang").performClick()
        onNodeWithText("1 Scrambler or WDFG (+3 offline)").assertExists()
        onNodeWithText("4 Web or Grappler").assertExists()
        // The click gave the list the focus: its key shortcuts work
        onNode(isFocused()).performKeyInput { pressKey(Key.F2) }
        // F2 starts renaming the selected composition, shown by the focused field holding its
        // name.
        onNode(hasSetTextAction() and isFocused()).assertTextEquals("Gang")
    }

    @Test
    fun `the copy text through the templates and options, and the plain text pasted back`() {
        val brawler = newFit("Brawler", "Caracal", "Stasis Webifier I")
        val tackle = newFit("Tackle", "Rifter", "Warp Scrambler I")
        val logi = newFit("Logi", "Caracal", "Medium Remote Shield Booster I")
        val reserve = newFit("Reserve", "Rifter")
        // The tournament fields 10 ships, so the reserve ship is a replacement
        val composition = newComposition("Kiting", ship(brawler, 9), ship(tackle, active = false), ship(logi, 2), null, ship(reserve))
        // In the templated text, the inactive tackle and the reserve are left out by the options,
        // the null row gives no line, and the webs count only the 9 Brawlers.
        composition.note = "Keep range"
        val templates = CompositionExportTemplatesSettings(
            titleTemplate = "== \$compName\$ ==",
            shipTemplate = "\$shipCount\$ \$shipShortName\$: \$fitName\$ \$unknown\$",
            utilityTemplate = "\$utilityName\$ x\$utilityCount\$",
            noteTemplate = "\$note\$ (\$plainShipList\$)",
        )
        val options = CompositionExportOptionSettings(
            includeInactiveShips = false, includeReplacementShips = false, includeUtilities = true, includeNote = true, useTemplates = true
        )
        // A placeholder the templates don't know, $unknown$, stays as written; $plainShipList$
        // lists the included rows, one per line.
        assertEquals(
            "== Kiting ==\n9 Caracal: Brawler \$unknown\$\n2 Caracal: Logi \$unknown\$\n\nWeb or Grappler x9\n\nKeep range (9x Caracal\n2x Caracal)",
            compositionText(composition, options, templates)
        )

        // The EFT placeholder gives the fit's header as the ship line, the second line after the
        // title.
        val eftTemplates = templates.copy(shipTemplate = "\$eftFit(charges)\$")
        assertEquals("[Caracal, Brawler]", compositionText(composition, options, eftTemplates).lines()[1])

        val plainText = compositionText(composition, CompositionExportOptionSettings(useTemplates = false), templates)
        assertEquals(
            "Kiting\n9x Caracal (Brawler)\n1x Rifter (Tackle)\n2x Caracal (Logi)\n1x Rifter (Reserve)\n\n9 Web or Grappler\n\nKeep range",
            plainText
        )
        // Plain text carries no active state, so the tackle row is read back active; the amounts
        // and fits are matched by name.
        val (name, ships) = eveData.parseCompositionText(plainText)!!
        assertEquals("Kiting", name)
        assertEquals(listOf(ship(brawler, 9), ship(tackle), ship(logi, 2), ship(reserve)), ships)
        // A line naming a module rather than a ship makes the whole text unreadable, giving null.
        assertEquals(null, eveData.parseCompositionText("Kiting\n2x Stasis Webifier"))
    }

    @Test
    fun `the XML export written and read back`() = runBlocking {
        val brawler = newFit("Brawler", "Caracal", "Stasis Webifier I", "-Warp Scrambler I", "Damage Control I")
        IxlavikContext.fits.modifyAndSave {
            brawler.fit().addDroneGroup(eveData.droneType("Hobgoblin I"), 2)
            addCargoItem(brawler.fit(), eveData.chargeType("Cap Booster 100"), 10)
        }
        val tackle = newFit("Tackle", "Rifter", "Warp Scrambler I")
        val composition = newComposition("Kite: Fast", ship(brawler, 2), ship(tackle), ship(brawler))
        // The colon, not allowed in file names on every platform, becomes an underscore, and the
        // imported composition takes its name from the file.
        val file = writeCompositionXml(composition, File(IxlavikPaths.USER_FILES_DIR.toString()))
        assertEquals("Kite_ Fast.xml", file.name)

        val imported = importCompositionXml(tournament(), file)
        assertEquals("Kite_ Fast", imported.name)
        fun Fit.contents() = listOf(IxlavikContext.fits.handleOf(this).name, ship.type.name) +
            modules.all.map { "${it.type.name} ${it.slotIndex}" } + drones.all.map { "${it.type.name} ${it.size}" } +
            cargohold.contents.map { "${it.type.name} ${it.amount}" }
        // The two Brawler rows come back as one ship, so the import has one row per distinct fit;
        // the fits match by name, ship, module slots, drone group sizes and cargo amounts.
        assertEquals(
            listOf(brawler, tackle).map { it.fit().contents() },
            imported.ships.map { IxlavikContext.fits.engineFitOf(IxlavikContext.fits.handleById(it!!.fitId!!)!!).contents() }
        )
    }

    @Test
    fun `the label words`() {
        val doctrines = runBlocking { IxlavikContext.tournaments.loadTournament(Doctrines) }
        // AllianceTournament21 uses the word composition and Doctrines the word doctrine;
        // shortening gives comp. and Doct., and the lower-case singular doctrine has no shorter
        // form.
        assertEquals(
            listOf("composition", "Compositions", "comp.", "Comp.", "doctrine", "Doctrines", "doctrine", "Doct."),
            listOf(tournament(), doctrines).flatMap { tournament ->
                listOf(
                    compositionLabel(tournament),
                    compositionLabel(tournament, capitalized = true, plural = true),
                    compositionLabel(tournament, shortened = true),
                    compositionLabel(tournament, capitalized = true, plural = true, shortened = true),
                )
            }
        )
    }
}
