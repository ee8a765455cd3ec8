/*
 * Exercises shared UI pieces one at a time: the confirm dialog, the undo/redo queue, checkmarked
 * text, the item selection field, the range spinner, key shortcut tooltips, menu items and the
 * theme. Most tests compose a single widget with runComposeUiTest and drive it through semantics
 * nodes. The undo test instead runs plain coroutines, with a list as the context its actions
 * change. Tests that compose IxlavikTheme load the settings first, because the theme follows their
 * color style and UI scale.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.*
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import compose.input.KeyShortcut
import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.loadEveData
import ixlavik.ui.widgets.*
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue
import ixlavik.utils.undoRedoTogether
import kotlinx.coroutines.runBlocking
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

@OptIn(ExperimentalTestApi::class)
class SharedUiTest {

    @Test
    fun `a confirm dialog confirms and cancels`() = runComposeUiTest {
        // Captured during composition, so after setContent returns the test body can call the
        // dialogs directly.
        lateinit var dialogs: StandardDialogs
        var confirmed = 0
        setContent {
            ProvideStandardDialogs {
                dialogs = LocalStandardDialogs.current
            }
        }
        // confirmed counts calls of the callback: one after Quit, and still one after Cancel.
        dialogs.showConfirmDialog("Quit?", confirmButtonText = "Quit") { confirmed++ }
        onNodeWithText("Quit?").assertExists()
        onNodeWithText("Quit").performClick()
        onNodeWithText("Quit?").assertDoesNotExist()
        assertEquals(1, confirmed)

        dialogs.showConfirmDialog("Quit?", confirmButtonText = "Quit") { confirmed++ }
        onNodeWithText("Cancel").performClick()
        onNodeWithText("Quit?").assertDoesNotExist()
        assertEquals(1, confirmed)
    }

    @Test
    fun `the undo queue undoes and redoes`() = runBlocking {
        val log = mutableListOf<String>()
        // Each action appends its name on perform; on revert it asserts that its name is the last
        // entry before removing it, so reverting out of order fails the test.
        fun action(name: String) = object : UndoRedoAction<MutableList<String>> {
            override suspend fun perform(ctx: MutableList<String>) { ctx += name }
            override suspend fun revert(ctx: MutableList<String>) { assertEquals(name, ctx.removeLast()) }
        }
        val queue = UndoRedoQueue(log)
        for (name in listOf("a", "b")) {
            // The action is performed here and then appended, so log holds a and b before the
            // undos.
            action(name).perform(log)
            queue.append(action(name))
        }
        queue.undo()
        queue.undo()
        queue.undo()  // Nothing is left to undo
        assertEquals(emptyList(), log)
        // Redo reapplies the action undone last, a, which leaves log as [a].
        queue.redo()
        assertEquals(listOf("a"), log)

        // A new action drops the ones that could be redone
        action("c").perform(log)
        queue.append(action("c"))
        // Once c is appended, b can no longer be redone, so this redo changes nothing and log
        // stays [a, c].
        queue.redo()
        assertEquals(listOf("a", "c"), log)

        // Actions done together are undone last one first
        undoRedoTogether(action("d"), action("e")).also { it.perform(log); queue.append(it) }
        // The pair went in as a single queue entry, so one undo removes both e and d.
        queue.undo()
        assertEquals(listOf("a", "c"), log)
    }

    @Test
    fun `a checkmarked text keeps its label in place beside the mark`() = runComposeUiTest {
        IxlavikContext.loadSettings()
        var checked by mutableStateOf(true)
        setContent { IxlavikTheme { Box(Modifier.width(300.dp)) { CheckmarkedText("Label", checked, { checked = it }) } } }
        val label = onNodeWithText("Label", useUnmergedTree = true)
        // The label's left edge while checked is kept to compare with its position after the click
        // unchecks it.
        val left = label.assertWidthIsAtLeast(20.dp).getBoundsInRoot().left
        label.performClick()
        assertFalse(checked)
        assertEquals(left, label.getBoundsInRoot().left)
    }

    @Test
    fun `the item selection field confirms an exact name and reports null for another`() = runComposeUiTest {
        // Only ship names are offered; the first ship's exact name is typed, so it matches a key
        // of itemTypeByName.
        val ships = loadEveData().shipTypes.toList()
        val selected = mutableListOf<Any?>()
        setContent {
            ItemSelectionField(
                itemTypeByName = ships.associateBy { it.name },
                autoSuggest = { text -> ships.filter { it.name.startsWith(text) } },
                onItemSelected = { selected += it },
                onSuggestedItemSelected = {},
                textFieldProvider = ItemSelectionTextFieldProvider.TextField(label = null, placeholder = null),
            )
        }
        val ship = ships.first()
        onNode(hasSetTextAction()).performTextInput(ship.name)
        onNode(hasSetTextAction()).performTextInput("x")
        // The exact name reports that ship; appending x leaves text that matches no name, which is
        // reported as null. takeLast(2) ignores any earlier reports.
        assertEquals(listOf(ship, null), selected.takeLast(2))
    }

    @Test
    fun `the spinner keeps its range`() = runComposeUiTest {
        // The UI scale spinner of the appearance settings: percents shown as factors
        val model = DiscreteRangeSpinnerModel(
            IntRange(50, 300), 10, Int::plus, Int::minus,
            { toFloatOrNull()?.let { (it * 100).roundToInt() } },
            { (it / 100.0).toString() }
        )
        // The model works in percents from 50 to 300 with a step of 10; text is parsed by
        // multiplying by 100 and rounding, and formatted by dividing by 100, so 2.9 is 290.
        var text by mutableStateOf("2.9")
        setContent {
            Spinner(text, { text = it }, model, object : SpinnerTextFieldProvider {
                @Composable
                override fun textField(value: String, onValueChange: (String) -> Unit, arrows: @Composable () -> Unit) {
                    Text(value)
                    arrows()
                }
            })
        }
        // The custom text field shows only a Text and the arrows, so the two clickable nodes are
        // the arrows, up first.
        val up = onAllNodes(hasClickAction())[0]
        val down = onAllNodes(hasClickAction())[1]
        // Two steps up from 290 would reach 310, past 300; the expected 3.0 shows the value stops
        // at the range's end.
        up.performClick()
        up.performClick()
        waitForIdle()
        assertEquals("3.0", text)
        text = "0.55"
        // 0.55 parses to 55, and one step down would give 45, below 50; the result is 50,
        // formatted as 0.5.
        down.performClick()
        waitForIdle()
        assertEquals("0.5", text)
        text = "abc"
        // abc does not parse, so the down arrow leaves the text unchanged.
        down.performClick()
        assertEquals("abc", text)
    }

    @Test
    fun `the key shortcut tooltip lists its keys`() = runComposeUiTest {
        setContent {
            KeyShortcutsTooltip(
                listOf(
                    KeyShortcutDescription(
                        "Start editing slot",
                        DisplayedKeyShortcut("enter", lowercaseTextShiftMultiplier),
                        DisplayedKeyShortcut("F2", uppercaseTextShiftMultiplier)
                    ),
                    KeyShortcutDescription("Edit fit", DisplayedKeyShortcut(listOf("alt" to 0.1f, "enter" to 0.1f))),
                )
            )
        }
        // enter appears in both descriptions, so its nodes are counted rather than looked up
        // singly.
        for (text in listOf("Start editing slot", "F2", "Edit fit", "alt"))
            onNodeWithText(text).assertExists()
        onAllNodesWithText("enter").assertCountEquals(2)
    }

    @Test
    fun `a menu item shows its key shortcut, and a long item all its text`() = runComposeUiTest {
        val text = "Copy Composition of the Alliance Tournament with Options…"
        setContent {
            DropdownMenu(expanded = true, onDismissRequest = {}) {
                MenuItem(text, keyShortcut = KeyShortcut.copyToClipboard, onCloseMenu = {}) {}
            }
        }
        onNodeWithText("Ctrl+C").assertExists()
        val layouts = mutableListOf<TextLayoutResult>()
        onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // GetTextLayoutResult hands the item's layout to the lambda; hasVisualOverflow false means
        // the long text is not cut off.
        assertFalse(layouts.single().hasVisualOverflow)
    }

    @Test
    fun `the theme switches with the setting`() = runComposeUiTest {
        IxlavikContext.loadSettings()
        // The settings object is shared state: the test starts at Light and 100%, then changes
        // both and waits for recomposition.
        val settings = IxlavikContext.settings.apply {
            colorThemeStyle = ColorThemeStyle.Light
            uiScaleFactorPct = 100
        }
        var isLight: Boolean? = null
        var density = 0f
        setContent {
            IxlavikTheme {
                // Nested in the same window, the UI scale is applied only once
                IxlavikTheme {
                    isLight = IxlavikTheme.colors.isLight
                    density = LocalDensity.current.density
                }
            }
        }
        // The density read at 100% is the base for the density expected at 200%.
        val unscaledDensity = density
        assertEquals(true, isLight)
        settings.colorThemeStyle = ColorThemeStyle.Dark
        settings.uiScaleFactorPct = 200
        waitForIdle()
        assertEquals(false, isLight)
        // At 200% the density is twice the base; applying the scale again in the nested theme
        // would make it four times the base.
        assertEquals(2 * unscaledDensity, density)
    }
}
