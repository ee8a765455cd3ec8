/*
 * Builds fits in a FittingEngine over the game data and compares derived values with numbers
 * worked out by hand in the comments. Those values include capacitor, CPU and power, defenses and
 * speed. Every edit goes through modify, which blocks on engine.modify, so the values read after
 * it are current. Most tests start from warmupFit and change it. They cover module states, fitting
 * and removing, strategic cruiser subsystems, stacking penalties, skill levels, effects from other
 * fits, illegal fits, booster side effects and mutated modules.
 */
package ixlavik.fitting

import androidx.compose.runtime.derivedStateOf
import eve.data.AttributeModifier.Operation
import eve.data.ModuleSlotType
import ixlavik.fits.defaultSubsystems
import ixlavik.fitting.items.Module
import ixlavik.loadEveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.math.exp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/**
 * The expected values are worked out from eve-data.json; skills are at level 5 unless a test says otherwise.
 */
class FittingEngineTest {

    /**
     * Taken from the companion object, so the game data is loaded once for the class rather than
     * once per test instance.
     */
    private val eveData = data
    /**
     * With Dispatchers.Unconfined the engine's work starts in the thread that calls modify, inside
     * its runBlocking.
     */
    private val engine = FittingEngine(eveData, coroutineContext = Dispatchers.Unconfined)

    /**
     * Returns whatever the block returns, so tests can pull fits and modules out of a
     * modification.
     */
    private fun <T> modify(block: FittingEngine.ModificationScope.() -> T) = runBlocking { engine.modify(block = block) }

    private fun module(name: String) = eveData.moduleType(name)

    private val caracal = eveData.shipType("Caracal")

    /** The warm-up fit of Main.kt. */
    private fun warmupFit() = modify {
        newFit(caracal).apply {
            fitModule(this, module("Small Energy Neutralizer I"), 0).also { setState(it, Module.State.ACTIVE) }
            fitModule(this, module("Small Capacitor Booster I"), 0).also {
                setCharge(it, eveData.chargeType("Cap Booster 100"))
                setState(it, Module.State.ACTIVE)
            }
            fitModule(this, module("Damage Control I"), 0)
        }
    }

    @Test
    fun warmupFitValues() {
        val fit = warmupFit()
        // Capacitor Management +5%/level: 1125 * 1.25; Capacitor Systems Operation -5%/level: 431250 ms * 0.75
        assertEquals(1406.25, fit.capacitor.capacity.value, 1e-9)
        assertEquals(323437.5, fit.capacitor.rechargeTime.value, 1e-9)
        // 2.5 * 1406.25 GJ / 323.4375 s
        assertEquals(10.8695652, fit.capacitor.peakRechargeRate, 1e-6)
        // Neutralizer: 40 GJ * 0.75 (Capacitor Emission Systems -5%/level) / 12 s; Cap Booster 100 / 12 s
        val stability = fit.capacitor.stability as CapacitorStability.Stable
        assertEquals(2.5, stability.capDrain, 1e-9)
        assertEquals(100 / 12.0, stability.capGain, 1e-9)
        // The gain of 8.33 GJ/s is above the 2.5 GJ/s drain, so the lowest capacitor level is
        // full.
        assertEquals(1.0, stability.minCapacityRelative)
        // CPU Management and Power Grid Management +5%/level: 360 * 1.25, 690 * 1.25; used 15 + 20 + 30, 6 + 10 + 1
        assertEquals(450.0, fit.fitting.cpu.total, 1e-9)
        assertEquals(65.0, fit.fitting.cpu.used, 1e-9)
        assertEquals(862.5, fit.fitting.power.total, 1e-9)
        assertEquals(17.0, fit.fitting.power.used, 1e-9)
        // Shield Management +5%/level: 1700 * 1.25; the Damage Control is only online, so the resonances are the hull's:
        // EHP against uniform damage 2125 / ((1.0 + 0.8 + 0.6 + 0.5) / 4)
        assertEquals(2125.0, fit.defenses.shield.hp.value, 1e-9)
        assertEquals(1.0, fit.defenses.shield.resonances[eve.data.DamageType.EM].value)
        // Average resonance 2.9 / 4 = 0.725, so 2125 / 0.725 = 2931.0345.
        assertEquals(2931.0345, fit.defenses.shield.ehp, 1e-4)
        // No module in the warm-up fit has a reason to be illegal.
        assertNull(fit.modules.all.firstNotNullOfOrNull { it.illegalFittingReason })
    }

    @Test
    fun stateChangesAndRecomputation() {
        val fit = warmupFit()
        // Sorting by slot type puts the modules in the enum's order: high, medium, low. The
        // destructured names depend on that order.
        val (neut, booster, damageControl) = fit.modules.all.sortedBy { it.type.slotType }
        // Read outside composition, the derived state still recalculates once the engine state it
        // read has changed, as the 45.0 below shows.
        val cpuUsed = derivedStateOf { fit.fitting.cpu.used }
        assertEquals(65.0, cpuUsed.value)
        modify {
            setState(damageControl, Module.State.ACTIVE)
            setState(booster, Module.State.OFFLINE)
            setState(neut, Module.State.ONLINE)
        }
        // The derived state sees the change: 65 - 20 (the offline booster)
        assertEquals(45.0, cpuUsed.value)
        // Damage Control active: shield EM 1.0 * 0.925, structure 0.67 * 0.667
        assertEquals(0.925, fit.defenses.shield.resonances[eve.data.DamageType.EM].value, 1e-12)
        // 0.67 * 0.667 = 0.44689.
        assertEquals(0.44689, fit.defenses.structure.resonances[eve.data.DamageType.EM].value, 1e-12)
        // The neutralizer is only online: no drain, no gain
        assertEquals(1.0, (fit.capacitor.stability as CapacitorStability.Stable).minCapacityRelative)
        modify { setState(neut, Module.State.ACTIVE) }
        // Drain 2.5 GJ/s below the peak: stable at s², s = (1 + sqrt(1 - 0.4 * 2.5 * 323.4375 / 1406.25)) / 2 = 0.938748
        assertEquals(0.881248, (fit.capacitor.stability as CapacitorStability.Stable).minCapacityRelative, 1e-6)
    }

    @Test
    fun fittingAndRemoving() {
        val fit = warmupFit()
        modify {
            // Frees low slot 0 and puts the extender in medium slot 1. Medium slot 0 still holds
            // the capacitor booster.
            removeModule(fit, ModuleSlotType.LOW, 0)
            fitModule(fit, module("Medium Shield Extender I"), 1)
        }
        assertEquals(2, fit.modules.all.count { it.type.slotType == ModuleSlotType.MEDIUM })
        assertNull(fit.modules.slotsInRack(ModuleSlotType.LOW)[0])
        // 15 + 20 + 21 (the extender) CPU; shield (1700 + 900) * 1.25; signature 138 + 10
        assertEquals(56.0, fit.fitting.cpu.used, 1e-9)
        assertEquals(3250.0, fit.defenses.shield.hp.value, 1e-9)
        assertEquals(148.0, fit.ship.signatureRadius.value, 1e-9)
        // The slot is taken
        assertFailsWith<IllegalArgumentException> { modify { fitModule(fit, module("Medium Shield Extender I"), 1) } }
    }

    @Test
    fun strategicCruiserSlotsCountSubsystemsOnce() {
        val tengu = eveData.shipType("Tengu")
        val fit = modify {
            // Every default subsystem for the hull is set. The slot totals below come only from
            // those subsystems.
            newFit(tengu).also { fit -> defaultSubsystems(eveData, tengu).values.forEach { setSubsystem(fit, it) } }
        }
        // The hull has none; Core +2/+1, Defensive +2/+1, Propulsion +1/+1 medium/low, Offensive +6 high, +6 launchers
        val slots = fit.fitting.slots
        // High 6 from Offensive; medium 2 + 2 + 1 = 5; low 1 + 1 + 1 = 3.
        assertEquals(listOf(6.0, 5.0, 3.0), listOf(ModuleSlotType.HIGH, ModuleSlotType.MEDIUM, ModuleSlotType.LOW).map { slots[it].total })
        assertEquals(6.0, fit.fitting.launcherHardpoints.total)
        assertEquals(0.0, fit.fitting.turretHardpoints.total)
    }

    @Test
    fun stackingPenalty() {
        val fit = modify {
            newFit(caracal).also { fit ->
                repeat(2) { setState(fitModule(fit, module("Multispectrum Shield Hardener I"), it), Module.State.ACTIVE) }
            }
        }
        // 1.0 * (1 - 0.25) * (1 - 0.25 * exp(-(1 / 2.67)²))
        val second = 1 - 0.25 * exp(-(1 / 2.67) * (1 / 2.67))
        assertEquals(0.75 * second, fit.defenses.shield.resonances[eve.data.DamageType.EM].value, 1e-12)
        // exp(-0.14027) = 0.86913, so the second factor is 1 - 0.21728 = 0.78272. Multiplied by
        // 0.75 this gives 0.58704.
        assertEquals(0.58704, fit.defenses.shield.resonances[eve.data.DamageType.EM].value, 1e-5)
    }

    @Test
    fun skillLevels() {
        // The lambda gives the skill level by name: 3 for Capacitor Management and 0 for every
        // other skill.
        val fit = modify { newFit(caracal) { if (it.name == "Capacitor Management") 3 else 0 } }
        // 1125 * (1 + 3 * 5%); no other skill: the recharge time is the hull's
        assertEquals(1293.75, fit.capacitor.capacity.value, 1e-9)
        assertEquals(431250.0, fit.capacitor.rechargeTime.value, 1e-9)
    }

    @Test
    fun effectsOfOtherFits() {
        val caracal = warmupFit()
        val (rifter, web) = modify {
            val rifter = newFit(eveData.shipType("Rifter"))
            setState(fitModule(rifter, module("Small Energy Neutralizer I"), 0), Module.State.ACTIVE)
            rifter to fitModule(rifter, module("Stasis Webifier I"), 0).also { setState(it, Module.State.ACTIVE) }
        }
        // The hostile effect is returned so that it can be switched off and on below.
        val effect = modify { addHostileEffect(target = caracal, source = rifter) }
        // Navigation +5%/level: 235 * 1.25, webbed by -50%
        assertEquals(146.875, caracal.propulsion.baseMaxVelocity.value, 1e-9)
        // The Caracal's own neutralizer (2.5 GJ/s) and the Rifter's: 40 GJ / 12 s * 1.0 (energyWarfareResistance)
        assertEquals(2.5 + 40 / 12.0, caracal.capacitor.drain, 1e-9)
        // appliedEffects maps each property of the target to the modifiers coming from the given
        // module. single() checks that the web puts exactly one modifier on the speed.
        val applied = caracal.appliedEffects(web).getValue(caracal.propulsion.baseMaxVelocity).single()
        assertEquals(Operation.ADD_PERCENT to -50.0, applied.operation to applied.magnitude)
        modify { setEnabled(effect, false) }
        // With the effect off, the speed goes back to 235 * 1.25 = 293.75.
        assertEquals(293.75, caracal.propulsion.baseMaxVelocity.value, 1e-9)
        modify { setEnabled(effect, true); remove(rifter) }
        // Removing the source fit drops its effect. The speed stays at 293.75 even though the
        // effect was switched back on first.
        assertEquals(293.75, caracal.propulsion.baseMaxVelocity.value, 1e-9)

        val burst = modify {
            val booster = newFit(this@FittingEngineTest.caracal)
            // The command link is made before the burst module is fitted and activated. The
            // target's shield still changes, so later edits to the source reach the target.
            addCommandEffect(target = caracal, source = booster)
            fitModule(booster, module("Shield Command Burst I"), 0).also {
                setCharge(it, eveData.chargeType("Shield Extension Charge"))
                setState(it, Module.State.ACTIVE)
            }
        }
        // Shield Extension (buff 12) of warfareBuff1Value 10%: 1700 * 1.25 (Shield Management) * 1.10
        assertEquals(2337.5, caracal.defenses.shield.hp.value, 1e-9)
        assertEquals(10.0, caracal.appliedEffects(burst).getValue(caracal.warfareBuffs.shieldHitpointsBonus).single().magnitude)
    }

    @Test
    fun illegalFitsReported() {
        val fit = warmupFit()
        val (secondDamageControl, smallRig) = modify {
            // A second Damage Control goes into low slot 1 and a small rig into rig slot 0.
            // Neither call is refused; both modules are only marked illegal.
            fitModule(fit, module("Damage Control I"), 1) to fitModule(fit, module("Small Core Defense Field Extender I"), 0)
        }
        // maxGroupFitted 1; a small rig on a ship of medium rigs
        assertNotNull(secondDamageControl.illegalFittingReason)
        assertEquals("Can't be fitted to a Caracal", smallRig.illegalFittingReason)
        // The same implant is fitted twice. Only the second copy must carry a reason.
        val implants = modify { List(2) { fitImplant(fit, eveData.implantType("Ocular Filter - Basic")) } }
        assertNull(implants[0].illegalFittingReason)
        assertNotNull(implants[1].illegalFittingReason)
    }

    @Test
    fun boosterSideEffectsApplyOnlyWhenEnabled() {
        val fit = warmupFit()
        val bluePill = eveData.boosterType("Standard Blue Pill Booster")
        val booster = modify { fitBooster(fit, bluePill) }
        // Off when taken: the capacity of warmupFitValues
        assertEquals(1406.25, fit.capacitor.capacity.value, 1e-9)
        // Enabling every side effect, this booster's capacitor penalty included, lowers the
        // capacity.
        modify { setEnabledSideEffects(booster, bluePill.sideEffects.toSet()) }
        // boosterCapacitorCapacityPenalty -10%
        assertEquals(1406.25 * 0.9, fit.capacitor.capacity.value, 1e-9)
        // An empty set switches all side effects off, and the capacity goes back to the warm-up
        // value.
        modify { setEnabledSideEffects(booster, emptySet()) }
        assertEquals(1406.25, fit.capacitor.capacity.value, 1e-9)
    }

    @Test
    fun mutatedModuleHasItsMutatedValues() {
        val fit = warmupFit()
        val damageControl = module("Damage Control I")
        // The cpu of 30 multiplied by 0.9, within the mutaplasmid's range of 0.8 to 1.2
        val mutaplasmid = eveData.mutaplasmidsOf(damageControl).single()
        // The mutated CPU value is 30 * 0.9 = 27. mutatedType returns a nullable type, so !! fails
        // the test if no mutated type is produced.
        val mutated = eveData.mutatedType(damageControl, mutaplasmid, mapOf(eveData.attributes["cpu"].id to 30 * 0.9))!!
        modify {
            removeModule(fit, ModuleSlotType.LOW, 0)
            fitModule(fit, mutated, 0)
        }
        // 65 CPU used with the unmutated one
        assertEquals(62.0, fit.fitting.cpu.used, 1e-9)
        assertEquals("Abyssal Damage Control" to damageControl, mutated.name to mutated.mutation?.baseType)
    }

    private companion object {
        /**
         * Kept in the companion so it is shared by every instance that JUnit makes for the tests.
         */
        val data = loadEveData()
    }

}
