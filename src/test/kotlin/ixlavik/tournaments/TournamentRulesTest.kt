/*
 * Checks, against the loaded game data, how TournamentRules decide what is legal. It covers
 * drones, implants, boosters, cargo items and modules, first under AllianceTournament21's rules,
 * then with a null rules value, then with hand-built rules that admit the Tech II meta group on
 * the flagship only.
 */
package ixlavik.tournaments

import ixlavik.loadEveData
import kotlin.test.Test
import kotlin.test.assertEquals

class TournamentRulesTest {

    private val eveData = loadEveData()

    @Test
    fun `the tournament's rules decide what is legal, and with no rules everything is`() = with(eveData) {
        // Under these rules the plain drone and the basic implant are legal, while the ECM drone,
        // the pirate implant and the booster are not, whether fitted or carried as cargo.
        val rules = AllianceTournament21.rules
        val hobgoblin = droneType("Hobgoblin I")
        val ecmDrone = droneType("Hornet EC-300")
        val booster = boosterType("Standard Blue Pill Booster")
        val pirateImplant = implantType("High-grade Crystal Alpha")
        val implant = implantType("Ocular Filter - Basic")
        assertEquals(listOf(true, false), listOf(hobgoblin, ecmDrone).map { isDroneLegal(rules, it) })
        assertEquals(listOf(true, false), listOf(implant, pirateImplant).map { isImplantLegal(rules, it) })
        assertEquals(false, isBoosterLegal(rules, booster))
        assertEquals(listOf(true, false, false), listOf(implant, pirateImplant, booster).map { rules.isCargoItemLegal(it) })
        assertEquals(false, rules.hasEnvironments)

        val none: TournamentRules? = null
        // none is called without a safe call, so isCargoItemLegal and hasEnvironments take a
        // nullable receiver; with no rules all three checks must be true.
        assertEquals(true, isBoosterLegal(none, booster) && none.isCargoItemLegal(pirateImplant) && none.hasEnvironments)

        // Modules of a flagship-only meta group are legal on the flagship alone
        val flagshipTech2 = TournamentRules(emptySet(), emptySet(), emptySet(), setOf(metaGroups.tech2.id), true)
        val caracal = shipType("Caracal")
        val dc1 = moduleType("Damage Control I")
        val dc2 = moduleType("Damage Control II")
        // Each pair is (module, isFlagship): only Damage Control II off the flagship is rejected.
        assertEquals(
            listOf(true, true, false, true),
            listOf(dc1 to false, dc1 to true, dc2 to false, dc2 to true).map { (module, isFlagship) ->
                isModuleLegal(flagshipTech2, module, caracal, isFlagship)
            }
        )
    }
}
