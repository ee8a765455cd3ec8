package ixlavik.ui.graphs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import eve.data.SensorType
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.fitting.lockTime
import ixlavik.fitting.rechargeRate
import ixlavik.loadEveData
import ixlavik.ui.IxlavikTheme
import kotlin.math.E
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * The graphs' curves at two points each, for fits without skills (so that their values are those of the game data).
 */
@OptIn(ExperimentalTestApi::class)
class GraphsTest {

    private val eveData = loadEveData()

    private val fits = mutableListOf<Fit>()

    @BeforeTest
    fun openContext() = runBlocking {
        IxlavikPaths.createUserDirs()
        IxlavikContext.loadSettings()
        IxlavikContext.initialize(eveData)
    }

    @AfterTest
    fun closeContext() {
        runBlocking { IxlavikContext.fits.engine.modify { fits.forEach { remove(it) } } }
        IxlavikContext.close()
    }

    private fun fit(shipName: String, vararg modules: Pair<String, String?>): Fit = runBlocking {
        IxlavikContext.fits.engine.modify {
            newFit(eveData.shipType(shipName)) { 0 }.also { fit ->
                modules.forEachIndexed { index, (module, charge) ->
                    fitModule(fit, eveData.moduleType(module), index).also {
                        if (charge != null) setCharge(it, eveData.chargeType(charge))
                        setState(it, Module.State.ACTIVE)
                    }
                }
            }
        }.also { fits += it }
    }

    private fun assertValues(expected: List<Double>, function: (Double) -> Double, vararg at: Double) =
        assertEquals(expected.map(::rounded), at.map { rounded(function(it)) })

    private fun rounded(value: Double) = Math.round(value * 1e4) / 1e4

    @Test
    fun `effects on a target follow its distance from their optimal range through their falloff`() {
        val fit = fit(
            "Caracal",
            "Small Energy Neutralizer I" to null,
            "Small Energy Nosferatu I" to null,
            "Medium Remote Shield Booster I" to null,
            "Remote Sensor Dampener I" to null,
            "Tracking Disruptor I" to null,
            "Guidance Disruptor I" to null,
            "Target Painter I" to null,
            "Target Painter I" to null,
            "Multispectral ECM I" to null,
            "Stasis Webifier I" to null,
        )
        // Full strength up to the optimal range, half at optimal + falloff
        // 40 GJ per 12 s and 6 GJ per 6 s, within 5 km + 2.5 km
        assertValues(listOf(4.3333, 2.1667), energyNeutralization(fit, includeNosferatus = true, includeDrones = false).valueAt, 0.0, 7500.0)
        // 87 HP per 5 s, within 6 km + 9 km
        assertValues(listOf(17.4, 8.7), remoteRepairs(fit, includeRepairBots = false).valueAt, 0.0, 15_000.0)
        // Strength 2 against 20, within 18 km + 24 km
        assertValues(listOf(0.1, 0.05), ecmEffectiveness(fit, false, true, SensorType.RADAR, 20.0).valueAt, 0.0, 42_000.0)
        assertValues(listOf(2.0, 1.0), ecmEffectiveness(fit, false, false, SensorType.RADAR, 20.0).valueAt, 0.0, 42_000.0)
        // -20% within 30 km + 15 km
        assertValues(listOf(0.2, 0.1), targetingRangeDampening(fit, false).valueAt, 0.0, 45_000.0)
        assertValues(listOf(0.2, 0.1), scanResolutionDampening(fit, false).valueAt, 0.0, 45_000.0)
        // -20% within 18 km + 36 km
        assertValues(listOf(0.2, 0.1), turretRangeDisruption(fit, false).valueAt, 0.0, 54_000.0)
        // Velocity and flight time -20% each: 1 - 0.8², then 1 - 0.9²
        assertValues(listOf(0.36, 0.19), missileRangeDisruption(fit).valueAt, 0.0, 54_000.0)
        // Two painters of +25%, the second penalized by exp(-(1/2.67)²) = 0.8691: 1.25 * 1.2173 - 1
        assertValues(listOf(0.5216, 0.2472), targetPainting(fit, false).valueAt, 0.0, 75_000.0)
        // -50% within 10 km, with no falloff
        assertValues(listOf(0.5, 0.0), webification(fit, false).valueAt, 10_000.0, 10_001.0)
        // The generic effect: 100 within 10 km + 5 km
        assertValues(listOf(100.0, 50.0), ProjectedEffect(100.0, 10_000.0, 5_000.0)::strengthAt, 0.0, 15_000.0)
    }

    @Test
    fun `included drones apply their effects within the drone control range`() {
        val vexor = fit("Vexor")
        val drones = listOf("Warrior SW-300", "Warrior TP-300", "Hobgoblin SD-300", "Acolyte TD-300", "Acolyte EV-300",
            "Light Shield Maintenance Bot I", "Light Armor Maintenance Bot I")
        runBlocking { IxlavikContext.fits.engine.modify { drones.forEach { setActive(vexor.addDroneGroup(eveData.droneType(it), 1), true) } } }
        // Within 20 km: -20% speed, +5% signature, -5% targeting range and optimal, 4 GJ per 6 s, 9 + 9 HP per 5 s
        val effects = listOf(webification(vexor, true), targetPainting(vexor, true), targetingRangeDampening(vexor, true),
            turretRangeDisruption(vexor, true), energyNeutralization(vexor, false, true), remoteRepairs(vexor, true))
        assertEquals(listOf(0.2, 0.05, 0.05, 0.05, 0.6667, 3.6), effects.map { rounded(it.valueAt(20_000.0)) })
        assertEquals(List(6) { 0.0 }, effects.map { it.valueAt(20_001.0) })
        assertEquals(0.0, webification(vexor, includeDrones = false).valueAt(0.0))
    }

    @Test
    fun `the damage of turrets and missiles follows their range, tracking and explosions`() {
        val rifter = fit("Rifter", "150mm Light AutoCannon I" to "EMP S")
        // EMP S: (9 + 2 + 1) * 1.575 * 1.05 (the Rifter's bonus) per 3 s = 6.615 dps; optimal 1200 m * 0.5, falloff
        // 5 km. A hit deals 0.49 to 1.49 times the damage: 0.99 on average, 0.5²/2 + 0.49 * 0.5 = 0.37 at half the
        // chance to hit
        assertValues(listOf(6.5489, 2.4476), damage(rifter, false, false, false, 125.0, 0.0).valueAt, 0.0, 5600.0)
        // Wrecking shots, 1% of them, deal 3 times the damage: 0.03 + 0.99 - 0.01²/2 - 0.0049 on average
        assertValues(listOf(6.7146), damage(rifter, false, false, true, 125.0, 0.0).valueAt, 0.0)
        assertValues(listOf(20.1437), damage(rifter, true, false, true, 125.0, 0.0).valueAt, 0.0)
        // At 600 m, a target at 600 m/s moves at 1 rad/s: 0.5^((1 * 40000 / (0.42 * 125))²) hits nothing
        assertValues(listOf(0.0), damage(rifter, false, false, false, 125.0, 600.0).valueAt, 600.0)

        val caracal = fit("Caracal", "Light Missile Launcher I" to "Scourge Light Missile")
        // 83 per 14 s within 3750 m/s * 1.1 (the Caracal's bonus) * 5 s; a 20 m target takes 20/40 of the explosion
        assertValues(listOf(5.9286, 0.0), damage(caracal, false, false, false, 125.0, 0.0).valueAt, 20_625.0, 20_626.0)
        assertValues(listOf(2.9643), damage(caracal, false, false, false, 20.0, 0.0).valueAt, 0.0)
    }

    @Test
    fun `capacitor, shield, speed and locking follow the fit's values in time`() {
        val caracal = fit("Caracal", "Small Energy Neutralizer I" to null)
        // 1125 GJ, using 40 GJ per 12 s; after 0.1 s: the recharge at full is none
        val (_, level) = capacitorLevel(caracal)
        assertValues(listOf(1125.0, 1124.6667), level, 0.0, 0.1)
        // Recharge rate: 10 * 1125 GJ / 431.25 s * (sqrt(25%) - 25%), none when full
        assertValues(listOf(6.5217, 0.0), { rechargeRate(it * 1125, 1125.0, 431_250.0) }, 0.25, 1.0)
        assertEquals(1125.0 to 431_250.0, caracal.capacitor.capacity.doubleValue to caracal.capacitor.rechargeTime.doubleValue)
        assertEquals(1700.0 to 1_250_000.0, caracal.defenses.shield.hp.doubleValue to caracal.defenses.shield.rechargeTime.doubleValue)
        // 235 m/s, accelerating in 0.52 * 11.91 s: 1 - 1/e of it then, having gone 235 * 6.1932 / e
        val accelerationTime = 0.52 * 11.91
        assertValues(listOf(0.0, 235 * (1 - 1 / E)), speed(caracal), 0.0, accelerationTime)
        assertValues(listOf(0.0, 535.4125), distanceTravelled(caracal), 0.0, accelerationTime)
        // 40000 / 275 mm / asinh(signature radius)²
        assertValues(listOf(5.1814, 2.5177), { lockTime(caracal.targeting.scanResolution.doubleValue, it) }, 100.0, 1000.0)
    }

    @Test
    fun `a pane with no fit shows an empty graph, and a fit added to it`() = runComposeUiTest {
        val handle = runBlocking { IxlavikContext.fits.newFit("Graphed", eveData.shipType("Caracal")) }
        setContent { IxlavikTheme { CapacitorRegenerationGraphPane(null) } }
        onNodeWithText("Add fit").assertExists()
        onNode(hasSetTextAction()).performTextInput("Graphed")
        onNodeWithText("Graphed (Caracal)").performClick()
        onNodeWithText("Graphed (Caracal)").assertExists()
        runBlocking { IxlavikContext.fits.remove(listOf(handle)) }
    }
}
