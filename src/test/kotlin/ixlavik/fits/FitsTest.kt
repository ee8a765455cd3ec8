/*
 * Creates, edits, renames, removes and copies fits through IxlavikContext.fits, then reopens the
 * context and checks that each change was read back. The checks cover module states and charges, a
 * mutated drone group, booster side effects, cargo and remote effects. It also checks that the
 * slot of a closed secondary fit window is reused and kept in the settings. The fits reference has
 * to be fetched again after every reopen.
 */
package ixlavik.fits

import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.fitting.items.Module
import ixlavik.loadEveData
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking

class FitsTest {

    private val eveData = loadEveData()

    /**
     * Closes the context and builds it again from the settings and files on disk. Anything checked
     * after this call has therefore been persisted.
     */
    private fun reopen() = runBlocking {
        IxlavikContext.close()
        IxlavikContext.loadSettings()
        IxlavikContext.initialize(eveData)
    }

    @Test
    fun `fits added, edited and removed are found again after reopening`() = runBlocking {
        IxlavikPaths.createUserDirs()
        // With both files gone the fit list starts empty. The order and fitIds checked later come
        // from this test's fits alone.
        for (name in listOf("fits.dat", "settings.json"))
            File(IxlavikPaths.USER_FILES_DIR.toString(), name).delete()
        reopen()
        var fits = IxlavikContext.fits
        val brawler = fits.newFit("Brawler", eveData.shipType("Caracal"), tags = listOf("at21"))
        val tackle = fits.newFit("Tackle", eveData.shipType("Rifter"))
        val gone = fits.newFit("Gone", eveData.shipType("Merlin"))
        // The edits run in the engine's modification scope and are saved when the block ends, so
        // they survive the reopen.
        fits.modifyAndSave {
            val fit = fits.engineFitOf(brawler)
            setState(fitModule(fit, eveData.moduleType("Small Energy Neutralizer I"), 0), Module.State.ACTIVE)
            fitModule(fit, eveData.moduleType("Small Capacitor Booster I"), 0).also {
                setCharge(it, eveData.chargeType("Cap Booster 100"))
            }
            val hobgoblin = eveData.droneType("Hobgoblin I")
            val damageMultiplier = eveData.attributes["damageMultiplier"].id
            // A group of 2 mutated Hobgoblins with damageMultiplier 1.6, set active. mutatedType
            // returns a nullable type, so !! fails the test if no mutated type is produced.
            setActive(fit.addDroneGroup(eveData.mutatedType(hobgoblin, eveData.mutaplasmidsOf(hobgoblin).single(), mapOf(damageMultiplier to 1.6))!!, 2), true)
            val bluePill = eveData.boosterType("Standard Blue Pill Booster")
            // Only the second side effect is enabled. The check after the reopen expects exactly
            // that one.
            setEnabledSideEffects(fitBooster(fit, bluePill), setOf(bluePill.sideEffects[1]))
            addCargoItem(fit, eveData.chargeType("Cap Booster 100"), 10)
            addCommandEffect(target = fit, source = fits.engineFitOf(tackle))
            // Gone is the friendly source. After Gone is removed, this effect must be gone as well
            // once the fits are reloaded.
            addFriendlyEffect(target = fit, source = fits.engineFitOf(gone))
        }
        fits.rename(tackle, "Tackler")
        fits.remove(listOf(gone))
        // Fit ids are given in creation order: Brawler n, Tackle n+1, Gone n+2. The copy gets n+3,
        // so the removed Gone's id is not reused.
        fits.copy(brawler, "Brawler 2")
        // A closed window's slot is taken by the next window
        val windows = IxlavikContext.settings.secondaryFitWindows
        // A window is added for Tackle and then closed. The window added next for Brawler must
        // land in index 0, and after the reopen only that window remains.
        windows.onWindowRemoved(windows.onWindowAdded(tackle))
        assertSame(windows[0], windows.onWindowAdded(brawler))

        reopen()
        fits = IxlavikContext.fits
        assertEquals(listOf("Brawler", "Tackler", "Brawler 2"), fits.handles.map { it.name })
        assertNull(fits.handleById(gone.fitId))
        // "#AT21" matches the tag at21 regardless of case, and "caracal" matches the ship. The
        // original and its copy, which kept the tag, both match, in id order.
        assertEquals(listOf(brawler.fitId, brawler.fitId + 3), fits.search("#AT21 caracal").map { it.fitId })
        assertEquals(brawler.fitId, IxlavikContext.settings.secondaryFitWindows.single().getFitHandle()?.fitId)

        val fit = fits.engineFitOf(fits.handleById(brawler.fitId)!!)
        // Slot 0 of each rack. !! fails the test if the module was not restored there.
        val high = fit.modules.slotsInRack(ModuleSlotType.HIGH)[0]!!
        val medium = fit.modules.slotsInRack(ModuleSlotType.MEDIUM)[0]!!
        assertEquals("Small Energy Neutralizer I" to Module.State.ACTIVE, high.type.name to high.state)
        assertEquals("Cap Booster 100", medium.loadedCharge?.type?.name)
        val drones = fit.drones.all.single()
        assertEquals(Triple("Light Mutated Drone", 2, true), Triple(drones.type.name, drones.size, drones.active))
        assertEquals("Hobgoblin I" to 1.6, drones.type.mutation?.baseType?.name to drones.type.attributeValue(eveData.attributes["damageMultiplier"]))
        assertEquals(listOf(eveData.boosterType("Standard Blue Pill Booster").sideEffects[1]), fit.boosters.fitted.single().enabledSideEffects.toList())
        assertEquals(10, fit.cargohold.contents.single().amount)
        // handleOf maps the remote effect's source fit back to its handle. Its name must be the
        // one given by rename.
        assertEquals("Tackler", fits.handleOf(fit.remoteEffects.command.allExcludingAuxiliary.single().source).name)
        assertEquals(emptyList(), fit.remoteEffects.friendly.allExcludingAuxiliary)
        // Closed so that the context opened by this test does not stay open after it.
        IxlavikContext.close()
    }
}
