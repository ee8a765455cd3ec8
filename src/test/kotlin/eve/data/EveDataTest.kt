/*
 * Checks the game data returned by loadEveData: lookups of item types by name and id, the market
 * group tree, charges and variations of modules, subsystems and tactical modes, the implant and
 * booster comparators, and the number formatters. The data is loaded once for each instance of the
 * class, and every test only reads from it.
 */
package eve.data

import eve.data.ordering.CLASSIC_BOOSTER_COMPARATOR
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isCapacitorBooster
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isEnergyNeutralizer
import eve.data.typeid.isLegion
import eve.data.typeid.isLoki
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isProteus
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import eve.data.typeid.isTengu
import eve.data.types.ImplantType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import ixlavik.loadEveData
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue


class EveDataTest {

    private val eveData = loadEveData()

    @Test
    fun `finds the item types the program names`() {
        // A ship found by name is found again by its item id.
        val caracal = eveData.shipType("Caracal")
        assertEquals(caracal, eveData.shipType(caracal.itemId))
        with(eveData) {
            assertTrue(moduleType("Small Energy Neutralizer I").isEnergyNeutralizer())
            assertTrue(moduleType("Small Capacitor Booster I").isCapacitorBooster())
            assertTrue(isMissileLauncher(moduleType("Rapid Light Missile Launcher I")))
            assertTrue(shipType("Tengu").isTengu() && shipType("Legion").isLegion())
            assertTrue(shipType("Proteus").isProteus() && shipType("Loki").isLoki())
        }
        // These lookups assert nothing; they pass as long as the named types and groups exist,
        // since a missing name throws, as the next test shows for chargeType.
        eveData.moduleType("Damage Control I")
        eveData.chargeType("Cap Booster 100")
        eveData.marketGroups.shipEquipment
    }

    @Test
    fun `lookups of missing types`() {
        assertNull(eveData.moduleTypeOrNull("No Such Module"))
        assertNull(eveData.shipTypeOrNull(-1))
        // A tactical mode's id belongs to an item, but not to a cargo item, so this lookup returns
        // null.
        assertNull(eveData.cargoItemTypeOrNull(eveData.tacticalModeTypes.first().itemId))
        // The lookups without OrNull throw NoSuchElementException instead of returning null.
        assertFailsWith<NoSuchElementException> { eveData.chargeType("No Such Charge") }
    }

    @Test
    fun `market tree`() {
        val marketGroups = eveData.marketGroups
        val damageControls = eveData.moduleType("Damage Control I").marketGroup!!
        // isAncestorOf takes the ancestor first; the damage control group lies under ship
        // equipment but not under ships, and the relation does not hold in reverse.
        assertTrue(marketGroups.isAncestorOf(marketGroups.shipEquipment, damageControls))
        assertFalse(marketGroups.isAncestorOf(marketGroups.ships, damageControls))
        assertFalse(marketGroups.isAncestorOf(damageControls, marketGroups.shipEquipment))
        assertTrue(marketGroups.attributeEnhancers in marketGroups.childrenOf(marketGroups.implants))
        assertTrue(eveData.moduleType("Damage Control II") in eveData.itemTypesByMarketGroup.getValue(damageControls))
    }

    @Test
    fun `charges, variations and meta groups`() {
        val capBooster = eveData.moduleType("Small Capacitor Booster I")
        // Cap booster charges come back ordered by size: 25, then 50, then 100.
        assertEquals(
            listOf("Cap Booster 25", "Cap Booster 50", "Cap Booster 100"),
            eveData.chargesForModule(capBooster).map { it.name }
        )
        assertTrue(eveData.chargesForModule(eveData.moduleType("Damage Control I")).isEmpty())
        val autocannonCharges = eveData.chargesForModule(eveData.moduleType("150mm Light AutoCannon I"))
        assertTrue(autocannonCharges.map { it.name }.containsAll(listOf("EMP S", "Barrage S")))
        // The autocannon takes some projectile charges, but none whose name starts with
        // "Antimatter".
        assertTrue(autocannonCharges.none { it.name.startsWith("Antimatter") })

        val damageControl = eveData.moduleType("Damage Control I")
        assertEquals(
            setOf("Damage Control I", "Damage Control II"),
            eveData.moduleTypesByVariationParentTypeId(damageControl.variationParentTypeId).map { it.name }.toSet()
        )
        with(eveData) {
            assertTrue(isTech1Item(damageControl) && isTech2Item(moduleType("Damage Control II")))
            // Only the navy-prefixed missile counts as an empire navy faction item.
            assertTrue(chargeType("Caldari Navy Scourge Light Missile").isEmpireNavyFactionItem())
            assertFalse(chargeType("Scourge Light Missile").isEmpireNavyFactionItem())
        }
        assertEquals(DamageType.KINETIC, eveData.chargeType("Scourge Light Missile").primaryDamageType)
        // A webifier counts as offensive, while a damage control does not.
        assertTrue(eveData.isOffensive(eveData.moduleType("Stasis Webifier I")))
        assertFalse(eveData.isOffensive(damageControl))
    }

    @Test
    fun `subsystems and tactical modes by ship`() {
        val tengu = eveData.shipType("Tengu")
        assertTrue(tengu.usesSubsystems)
        for (kind in SubsystemType.Kind.entries)
            // For each kind, the Tengu's subsystem list holds only subsystems of that kind that
            // fit that ship.
            assertTrue(eveData.subsystemTypes(tengu)[kind].all { (it.kind == kind) && (it.shipId == tengu.itemId) })
        val jackdaw = eveData.shipType("Jackdaw")
        assertEquals(
            "Jackdaw Sharpshooter Mode",
            eveData.tacticalModeTypes(jackdaw)[TacticalModeType.Kind.SHARPSHOOTER].name
        )
        // The ships with tactical modes are exactly the keys of tacticalModeTypesByShipType, with
        // none missing and none extra.
        assertEquals(eveData.shipTypes.filter { it.hasTacticalModes }.toSet(), eveData.tacticalModeTypesByShipType.keys)
    }

    @Test
    fun `comparators of implants and boosters`() {
        // Local helpers: look up implants by name, and return their names after sorting with a
        // given comparator.
        fun implants(vararg names: String) = names.map { eveData.implantType(it) }
        fun sortedNames(comparator: Comparator<ImplantType>, vararg names: String) =
            implants(*names).sortedWith(comparator).map { it.name }

        val squire = "Inherent Implants 'Squire' Capacitor Management EM-80"
        // Ordered by the trailing number: 1, 3, 5.
        assertEquals(listOf("${squire}1", "${squire}3", "${squire}5"),
            sortedNames(IMPLANT_NUMBERS_COMPARATOR, "${squire}5", "${squire}1", "${squire}3"))
        // Ordered by grade word (Basic, Standard, Improved), not alphabetically.
        assertEquals(listOf("Ocular Filter - Basic", "Ocular Filter - Standard", "Ocular Filter - Improved"),
            sortedNames(LEARNING_IMPLANTS_COMPARATOR, "Ocular Filter - Improved", "Ocular Filter - Basic", "Ocular Filter - Standard"))
        // Same slot, different grade: Low-grade comes before High-grade.
        assertEquals(listOf("Low-grade Crystal Beta", "High-grade Crystal Beta"),
            sortedNames(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR, "High-grade Crystal Beta", "Low-grade Crystal Beta"))
        // Same grade, different slot: Alpha comes before Omega.
        assertEquals(listOf("High-grade Crystal Alpha", "High-grade Crystal Omega"),
            sortedNames(SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR, "High-grade Crystal Omega", "High-grade Crystal Alpha"))
        // Unrelated implants are left to the next comparator
        val (highBeta, lowAlpha) = implants("High-grade Crystal Beta", "Low-grade Crystal Alpha")
        // High-grade Beta and Low-grade Alpha differ in both grade and slot, so the comparison
        // gives 0.
        assertEquals(0, SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR.compare(highBeta, lowAlpha))

        val sets = eveData.implantTypes.implantSets.associateBy { it.displayName }
        // The High-grade Crystal set holds six implant types.
        assertEquals(6, sets.getValue("High-grade Crystal").implantTypes.size)

        val boosters = listOf("Improved Blue Pill Booster", "Synth Blue Pill Booster", "Standard Blue Pill Booster")
        // Synth comes first, then Standard, then Improved, whatever the input order.
        assertEquals(listOf("Synth Blue Pill Booster", "Standard Blue Pill Booster", "Improved Blue Pill Booster"),
            boosters.map { eveData.boosterType(it) }.sortedWith(CLASSIC_BOOSTER_COMPARATOR).map { it.name })
    }

    @Test
    fun formatters() {
        // Below a kilometre, distances stay in metres; 12,500 m becomes 12.5 km, and withSign adds
        // the "+".
        assertEquals("850 m", 850.0.asDistance())
        assertEquals("+12.5 km", 12_500.0.asDistance(withSign = true))
        // Plain hit points are rounded to a whole number with thousands separators; the condensed
        // effective form shortens 12,345.6 to 12.3k with the EHP unit.
        assertEquals("12,346 HP", 12_345.6.asHitPoints())
        assertEquals("+12.3k EHP", 12_345.6.asHitPoints(effectiveHitpoints = true, withSign = true, isCondensedDesc = true))
        assertEquals("25.0%", 0.25.fractionAsPercentage(1))
        // A resonance of 0.75 is shown as a 25% resistance; the precision is only an upper bound,
        // so no ".0" is added, unlike fractionAsPercentage(1).
        assertEquals("25%", resonanceAsResistancePercentageWithPrecisionAtMost(0.75, 1))
        assertEquals("1.5", 1.5.toDecimalWithPrecisionAtMost(3))
        // 3,665,000 ms is 3665 s, which is 1 hour, 1 minute and 5 seconds.
        assertEquals("1h 1m 5s", 3_665_000.0.millisAsTime())
        assertEquals("1.5 s", 1_500.0.millisAsTimeSec())
        assertEquals("1.25B ISK", asIsk(1.25e9, true))
        assertEquals("2.5 GJ/s", asCapacitorEnergyPerSecond(2.5))
        // 0.1234 kept to at most two significant digits is 0.12.
        assertEquals("0.12", toDecimalWithSignificantDigitsAtMost(0.1234, 2))
    }

}
