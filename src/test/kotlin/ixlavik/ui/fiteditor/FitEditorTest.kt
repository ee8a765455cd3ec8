/*
 * Drives the fit editor through its UI and checks the resulting changes on the Fit it shows. Rows
 * are found by test tags and edited with key presses and text input. warmupFit resets the stored
 * fits and the context, then stores a Caracal with three active modules, one of them loaded with a
 * charge. showFitEditor composes the editor inside the theme, window manager, snackbar, clipboard,
 * dialog and tooltip providers. edit and pressOn focus a row before typing or pressing keys, and
 * most checks poll the fit with waitUntil until the expected state appears.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.window.WindowState
import compose.utils.TooltipHost
import compose.utils.setText
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState
import eve.data.DamageType
import eve.data.ModuleSlotType
import eve.data.types.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.loadEveData
import ixlavik.ui.FitListTestTags
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class FitEditorTest {

    private val eveData = loadEveData()

    /**
     * A stored Caracal with the modules of the program's warm-up fit.
     */
    private fun warmupFit(): Fit = runBlocking {
        // Deleting fits.dat before the context is reopened makes each test start with no stored
        // fits.
        IxlavikPaths.createUserDirs()
        File(IxlavikPaths.USER_FILES_DIR.toString(), "fits.dat").delete()
        IxlavikContext.close()
        IxlavikContext.loadSettings()
        IxlavikContext.initialize(eveData)
        val fits = IxlavikContext.fits
        val handle = fits.newFit("Warmup", eveData.shipType("Caracal"))
        // The block returns the fit, which modifyAndSave passes back as warmupFit's result.
        fits.modifyAndSave {
            val fit = fits.engineFitOf(handle)
            setState(fitModule(fit, eveData.moduleType("Small Energy Neutralizer I"), 0), Module.State.ACTIVE)
            // The capacitor booster is loaded with Cap Booster 100 before it is activated.
            fitModule(fit, eveData.moduleType("Small Capacitor Booster I"), 0).also {
                setCharge(it, eveData.chargeType("Cap Booster 100"))
                setState(it, Module.State.ACTIVE)
            }
            setState(fitModule(fit, eveData.moduleType("Damage Control I"), 0), Module.State.ACTIVE)
            fit
        }
    }

    private fun ComposeUiTest.showFitEditor(fit: Fit, interactionSource: FitEditorInteractionSource? = null) = setContent {
        IxlavikTheme {
            val coroutineScope = rememberCoroutineScope()
            // The window manager and snackbar state are remembered, so recomposition keeps the
            // same instances.
            CompositionLocalProvider(
                LocalIxlavikWindowManager provides remember { IxlavikWindowManager(WindowState(), coroutineScope) },
                LocalSnackbarHostState provides remember { SnackbarHostState() },
                LocalClipboard provides clipboard,
            ) {
                ProvideStandardDialogs {
                    TooltipHost {
                        FitEditor(fit, interactionSource = interactionSource)
                    }
                }
            }
        }
    }

    /**
     * Tag of the first high-slot row, used as the row from which section keys and redo are
     * pressed.
     */
    private val high = TestTags.FitEditor.moduleRow(ModuleSlotType.HIGH, 0)

    /**
     * Its native clipboard is a separate java.awt Clipboard named Test rather than the system one;
     * getClipEntry returns null and setClipEntry discards its entry.
     */
    private val clipboard = object : Clipboard {
        override val nativeClipboard = java.awt.datatransfer.Clipboard("Test")
        override suspend fun getClipEntry(): ClipEntry? = null
        override suspend fun setClipEntry(clipEntry: ClipEntry?) = Unit
    }

    /**
     * Empty slots come back as null, which the undo checks wait for.
     */
    private fun Fit.module(slotType: ModuleSlotType, index: Int) = modules.slotsInRack(slotType)[index]

    /**
     * Starts editing the row with [tag] and picks the first item suggested for [text].
     */
    private fun ComposeUiTest.edit(tag: String, text: String) {
        // Scrolling first lets the click focus the row, and Enter starts editing it; waitForIdle
        // lets the suggestions for the typed text settle before the second Enter takes one.
        onNodeWithTag(tag).performScrollTo().performClick().performKeyInput { pressKey(Key.Enter) }
        onNode(hasSetTextAction()).performTextInput(text)
        waitForIdle()
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
    }

    private fun ComposeUiTest.pressOn(tag: String, key: Key, modifierKey: Key? = null) =
        onNodeWithTag(tag).performScrollTo().performClick().performKeyInput {
            // withKeyDown holds the modifier while the key is pressed, giving combinations such as
            // Ctrl+Z and Ctrl+Y.
            if (modifierKey == null) pressKey(key) else withKeyDown(modifierKey) { pressKey(key) }
        }

    @Test
    fun `the warm-up fit shows its modules, charge, states and effects`() = runComposeUiTest {
        showFitEditor(warmupFit())
        onNodeWithText("Small Energy Neutralizer I").assertExists()
        onNodeWithText("Cap Booster 100", substring = true).assertExists()
        // All three fitted modules were set to ACTIVE, so three state icons read active.
        onAllNodesWithContentDescription("active").assertCountEquals(3)
        // energyNeutralizerAmount 40; the charge's capacitorBonus 100; the Damage Control's resonance factors
        // 0.925, 0.9 and 0.667 on the shield, armor and structure resistances
        onNodeWithText("40 GJ").assertExists()
        onNodeWithText("100 GJ").assertExists()
        // 1 - 0.925 = 7.5%, 1 - 0.9 = 10% and 1 - 0.667 = 33.3%.
        onNodeWithText("+7.5%, +10%, +33.3%").assertExists()
    }

    @Test
    fun `the actions menu edits the fit's tags as the fit list does`() = runComposeUiTest {
        val fit = warmupFit()
        showFitEditor(fit)
        onNodeWithContentDescription("Fit Actions").performClick()
        onNodeWithText("Edit Tags").performClick()
        // The text at21 #solo solo yields the tags at21 and solo: the # is dropped and the
        // repeated solo is kept once.
        onNode(hasSetTextAction() and hasTestTag(FitListTestTags.FitNameField)).performTextReplacement("at21 #solo solo")
        onNodeWithText("OK").performClick()
        assertEquals(listOf("at21", "solo"), IxlavikContext.fits.handleOf(fit).tags)
    }

    @Test
    fun `a module is fitted by typing its name, its charge changed, and the edits undone and redone`() = runComposeUiTest {
        val fit = warmupFit()
        showFitEditor(fit)
        val slot = TestTags.FitEditor.moduleRow(ModuleSlotType.HIGH, 1)
        // High slot 1 is empty in the warm-up fit, so this fits a new module rather than replacing
        // one.
        edit(slot, "Light Missile Launcher I")
        waitUntil { fit.module(ModuleSlotType.HIGH, 1)?.type?.name == "Light Missile Launcher I" }
        // A Tech I missile is loaded with it
        waitUntil { fit.module(ModuleSlotType.HIGH, 1)?.loadedCharge?.type?.name == "Inferno Light Missile" }
        edit(TestTags.FitEditor.chargeRow(ModuleSlotType.HIGH, 1), "Navy Scourge")
        waitUntil { fit.module(ModuleSlotType.HIGH, 1)?.loadedCharge?.type?.name == "Caldari Navy Scourge Light Missile" }
        // The first Ctrl+Z undoes the charge change and the second undoes the fitting, leaving the
        // slot empty.
        pressOn(slot, Key.Z, Key.CtrlLeft)
        waitUntil { fit.module(ModuleSlotType.HIGH, 1)?.loadedCharge?.type?.name == "Inferno Light Missile" }
        pressOn(slot, Key.Z, Key.CtrlLeft)
        waitUntil { fit.module(ModuleSlotType.HIGH, 1) == null }
        // Redo works from another row and restores the launcher together with its automatically
        // loaded missile.
        pressOn(high, Key.Y, Key.CtrlLeft)
        waitUntil { fit.module(ModuleSlotType.HIGH, 1)?.loadedCharge?.type?.name == "Inferno Light Missile" }
    }

    @Test
    fun `a module's state changes, its variants cycle, and the stats' request selects the incoming damage, of a type and a drone`() = runComposeUiTest {
        val fit = warmupFit()
        val interactionSource = FitEditorInteractionSource()
        showFitEditor(fit, interactionSource)
        // Clicking the first active icon, the neutralizer's, moves it from active to online; O
        // then takes it offline.
        onAllNodesWithContentDescription("active")[0].performClick()
        waitUntil { fit.module(ModuleSlotType.HIGH, 0)?.state == Module.State.ONLINE }
        pressOn(high, Key.O)
        waitUntil { fit.module(ModuleSlotType.HIGH, 0)?.state == Module.State.OFFLINE }
        val low = TestTags.FitEditor.moduleRow(ModuleSlotType.LOW, 0)
        pressOn(low, Key.DirectionRight)
        waitUntil { fit.module(ModuleSlotType.LOW, 0)?.type?.name == "Damage Control II" }
        pressOn(low, Key.DirectionLeft)
        waitUntil { fit.module(ModuleSlotType.LOW, 0)?.type?.name == "Damage Control I" }
        // This interaction makes the editor focus the incoming damage section, so its empty row
        // takes Enter without a click.
        interactionSource.trySend(FitEditorInteraction.FocusIncomingDamage)
        waitForIdle()
        onNodeWithTag("incoming-damage-row-empty").performScrollTo().performKeyInput { pressKey(Key.Enter) }
        onNode(hasSetTextAction()).performTextInput("Thermal")
        waitForIdle()
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        waitUntil { fit.incomingDamage.effects.singleOrNull()?.let { (it as DamageEffect.ExactType).damageType } == DamageType.THERMAL }
        edit("incoming-damage-row-empty", "Hobgoblin I")
        waitUntil { (fit.incomingDamage.effects.last() as? DamageEffect.Drone)?.droneGroup?.type?.name == "Hobgoblin I" }
    }

    @Test
    fun `cargo and an implant are added, and an illegal module is shown as such`() = runComposeUiTest {
        val fit = warmupFit()
        showFitEditor(fit)
        // C selects the cargo section, whose empty row Enter edits
        pressOn(high, Key.C)
        onNodeWithTag("cargohold-row-empty").performScrollTo().performKeyInput { pressKey(Key.Enter) }
        // The 10x prefix sets the amount, so one cargo entry of 10 is expected.
        onNode(hasSetTextAction()).performTextInput("10x Cap Booster 100")
        waitForIdle()
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        waitUntil { fit.cargohold.contents.singleOrNull()?.let { it.type.name to it.amount } == ("Cap Booster 100" to 10) }
        // A charge no fitted module loads, pasted without an amount, is added once
        clipboard.setText("Inferno Light Missile")
        // Ctrl+V on the empty cargo row pastes from the test's clipboard, which was set on the
        // line above.
        pressOn("cargohold-row-empty", Key.V, Key.CtrlLeft)
        waitUntil { fit.cargohold.contents.lastOrNull()?.let { it.type.name to it.amount } == ("Inferno Light Missile" to 1) }
        // The item that takes a cleared item's row is cleared in turn
        pressOn(TestTags.FitEditor.cargoholdRow(0), Key.Delete)
        waitUntil { fit.cargohold.contents.size == 1 }
        // Row 0 now holds the missile, so deleting it again empties the cargohold.
        pressOn(TestTags.FitEditor.cargoholdRow(0), Key.Delete)
        waitUntil { fit.cargohold.contents.isEmpty() }
        // EM-805 is enough for auto-suggest to offer the implant under its full name.
        edit("implant-row-empty", "EM-805")
        waitUntil { fit.implants.fitted.singleOrNull()?.type?.name == "Inherent Implants 'Squire' Capacitor Management EM-805" }
        // Its capacitorCapacityBonus of 5
        onNodeWithTag(TestTags.FitEditor.implantRow(0)).performScrollTo()
        onNodeWithText("+5%").assertExists()

        // A second Damage Control in the second low slot breaks a per-group limit, and hovering
        // the row shows why.
        val secondLow = TestTags.FitEditor.moduleRow(ModuleSlotType.LOW, 1)
        edit(secondLow, "Damage Control II")
        waitUntil { fit.module(ModuleSlotType.LOW, 1) != null }
        onNodeWithTag(secondLow).performMouseInput { moveTo(center) }
        // The tooltip appears only after the hover, so its text is polled for rather than asserted
        // at once.
        waitUntil { onAllNodesWithText("Too many modules of this group fitted").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `a booster's side effect is enabled, and a module mutated, reverted and the revert undone, by the rows' context menus`() =
        runComposeUiTest {
        val fit = warmupFit()
        showFitEditor(fit)
        edit("booster-row-empty", "Standard Blue Pill")
        waitUntil { fit.boosters.fitted.isNotEmpty() }
        // The booster row's context menu lists its side effects; clicking the capacitorCapacity
        // entry enables it.
        onNodeWithTag(TestTags.FitEditor.boosterRow(0)).performScrollTo().performMouseInput { rightClick() }
        // With the penalty, capacity goes from 1406.25 to 1406.25 × 0.9 = 1265.625.
        onNodeWithText("capacitorCapacity -10%").performClick()
        // boosterCapacitorCapacityPenalty -10% on the capacity of 1406.25, shown among the booster's effects
        waitUntil { fit.capacitor.capacity.value == 1265.625 }
        onNodeWithText("1h 0m 0s, 30%, -10%").assertExists()

        val low = TestTags.FitEditor.moduleRow(ModuleSlotType.LOW, 0)
        onNodeWithTag(low).performScrollTo().performMouseInput { rightClick() }
        onNodeWithText("Mutate…").performClick()
        // The first slider sets the CPU need, from 24 to 36
        onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(27f) }
        // The slider was set to 27, within the 24 to 36 range, before Mutate applies the mutation.
        onNodeWithText("Mutate").performClick()
        waitUntil { fit.module(ModuleSlotType.LOW, 0)?.type?.name == "Abyssal Damage Control" }
        // 65 - 30 + 27
        assertEquals(62.0, fit.fitting.cpu.used)
        onNodeWithTag(low).performMouseInput { rightClick() }
        onNodeWithText("Revert Mutation").performClick()
        waitUntil { fit.module(ModuleSlotType.LOW, 0)?.type?.name == "Damage Control I" }
        // Undo after Revert Mutation brings the mutated module back.
        pressOn(low, Key.Z, Key.CtrlLeft)
        waitUntil { fit.module(ModuleSlotType.LOW, 0)?.type?.name == "Abyssal Damage Control" }
    }

    @Test
    fun `a subsystem is changed`() = runComposeUiTest {
        warmupFit()
        val fits = IxlavikContext.fits
        // warmupFit is called here only to reset and initialize the context; a new Tengu fit is
        // then created and shown.
        val fit = fits.engineFitOf(runBlocking { fits.newFit("Tengu", eveData.shipType("Tengu")) })
        showFitEditor(fit)
        val core = TestTags.FitEditor.subsystemRow(SubsystemType.Kind.CORE)
        edit(core, "Electronic Efficiency Gate")
        // Picking Electronic Efficiency Gate from the suggestions must put the full core subsystem
        // name in the CORE slot.
        waitUntil { fit.subsystemByKind?.get(SubsystemType.Kind.CORE)?.type?.name == "Tengu Core - Electronic Efficiency Gate" }
    }
}
