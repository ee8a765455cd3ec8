/*
 * Drives the compose widgets through Compose UI tests: each test in WidgetsTest sets content with
 * runComposeUiTest, sends mouse, key or text input, and checks nodes, positions, pixels or values
 * collected by callbacks. WidgetRulesTest checks the selection model and the converters directly,
 * with no UI. The tooltip test turns off the main clock's auto-advance and moves time by hand, so
 * the tooltip's delays can be observed at chosen moments.
 */
package compose

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.*
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.PhysicalKey
import compose.input.onKeyShortcut
import compose.utils.OperatingSystem
import compose.utils.TooltipHost
import compose.utils.hostOs
import compose.utils.requestFocusWhenMousePressed
import compose.utils.tooltip
import compose.widgets.*
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * runComposeUiTest and the input-injection calls used below need this opt-in.
 */
@OptIn(ExperimentalTestApi::class)
class WidgetsTest {
    @Test
    fun tooltipShowsAfterItsDelayAndHides() = runComposeUiTest {
        // With auto-advance off, time passes only through advanceTimeBy, so the tooltip can be
        // checked at exact moments.
        mainClock.autoAdvance = false
        setContent { TooltipHost { Box(Modifier.size(50.dp).testTag("box").tooltip("Tip")) } }
        onNodeWithTag("box").performMouseInput { enter(center) }
        // 400 ms after the pointer enters, the tip is still hidden, and by 600 ms it shows, so its
        // show delay lies between the two.
        mainClock.advanceTimeBy(400)
        onNodeWithText("Tip").assertDoesNotExist()
        mainClock.advanceTimeBy(200)
        onNodeWithText("Tip").assertExists()
        onNodeWithTag("box").performMouseInput { exit() }
        // After the pointer leaves, the tip still shows 200 ms later and is gone 1200 ms later, so
        // it hides after a delay rather than at once.
        mainClock.advanceTimeBy(200)
        onNodeWithText("Tip").assertExists()
        mainClock.advanceTimeBy(1000)
        onNodeWithText("Tip").assertDoesNotExist()
    }

    @Test
    fun galleryTabsSwitchPagesAndTreeExpandsAndCollapsesByKeys() = runComposeUiTest {
        setContent { TooltipHost { WidgetGallery() } }
        // Before the click, only the tab says "Page 2"; afterwards the page content shows the text
        // too, while "Page 1" is left on its tab alone.
        onAllNodesWithText("Page 2").assertCountEquals(1)
        onNodeWithText("Page 2").performClick()
        onAllNodesWithText("Page 2").assertCountEquals(2)
        onAllNodesWithText("Page 1").assertCountEquals(1)

        onNodeWithText("Tree").performClick()
        // Clicking "2" selects that tree node; Right then expands it to show its child "21".
        onNodeWithText("2").performMouseInput { click() }
        onNodeWithText("21").assertDoesNotExist()
        onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        onNodeWithText("21").assertExists()
        // Down moves the selection to "21", and Right expands it to show "211".
        onRoot().performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.DirectionRight) }
        onNodeWithText("211").assertExists()
        // Collapsing the parent hides the whole subtree
        onRoot().performKeyInput { pressKey(Key.DirectionUp); pressKey(Key.DirectionLeft) }
        onNodeWithText("21").assertDoesNotExist()
        onNodeWithText("211").assertDoesNotExist()
        // The sibling "3" stays visible, so collapsing removed only node 2's subtree.
        onNodeWithText("3").assertExists()
    }

    @Test
    fun gridLaysOutCellsInColumnsAndSelectionMovesByKeys() = runComposeUiTest {
        val items = listOf("a", "b", "c")
        // lateinit so the model remembered inside the composition can be read by the assertions
        // outside it.
        lateinit var selection: SingleItemListSelectionModel<String>
        setContent {
            selection = rememberSingleItemSelectionModel(items)
            // Columns are 30, 50 and 20 dp wide, and every row is 20 dp high; the second cell of
            // each row spans columns 1 and 2.
            SimpleGrid(
                listOf(30.dp, 50.dp, 20.dp),
                Modifier.requestFocusWhenMousePressed().moveSelectionWithKeys(selection, { 10 }),
                selection,
            ) {
                items.forEachIndexed { index, item ->
                    row(index, Modifier.height(20.dp)) {
                        cell(0) { Text(item) }
                        cell(1, colSpan = 2) { Text("$item!") }
                    }
                }
            }
        }
        // "b!" starts after column 0's 30 dp, and row b is second, so it sits at 1 × 20 dp; "c" is
        // in column 0 of the third row, at 2 × 20 = 40 dp.
        onNodeWithText("b!").assertLeftPositionInRootIsEqualTo(30.dp).assertTopPositionInRootIsEqualTo(20.dp)
        onNodeWithText("c").assertLeftPositionInRootIsEqualTo(0.dp).assertTopPositionInRootIsEqualTo(40.dp)

        onNodeWithText("a").performMouseInput { click() }
        assertEquals("a", selection.selectedItem())
        onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        assertEquals("b", selection.selectedItem())
        onRoot().performKeyInput { pressKey(Key.PageDown) }
        assertEquals("c", selection.selectedItem())
        // Home goes back to the first row from the last one.
        onRoot().performKeyInput { pressKey(Key.MoveHome) }
        assertEquals("a", selection.selectedItem())
    }

    @Test
    fun rowsAreDraggedToANewOrder() = runComposeUiTest {
        // A snapshot-state list, so the grid recomposes with the new order after the drop.
        val items = mutableStateListOf("a", "b", "c")
        setContent {
            SimpleGrid(listOf(40.dp)) {
                // Iterates a copy, so a change made by the drop callback does not alter the rows
                // being built.
                items.toList().forEachIndexed { index, item ->
                    row(index, Modifier.height(20.dp).dragRowToReorder(
                        draggedItemPreview = { Text(item) },
                        canDragFromRow = { it in 0..items.size },
                        draggedRowIs = { from, to -> items.add(if (to > from) to - 1 else to, items.removeAt(from)) }
                    )) { cell(0) { Text(item) } }
                }
            }
        }
        // The two moves carry the pointer from "a" far enough down that the drop lands before "c",
        // as the asserted order shows.
        onNodeWithText("a").performMouseInput { press(); moveBy(percentOffset(0f, 0.5f)) }
        onRoot().performMouseInput { moveBy(percentOffset(0f, 0.3f)) }
        onRoot().performMouseInput { release() }
        assertEquals(listOf("b", "a", "c"), items.toList())
    }

    @Test
    fun valueTextFieldParsesAndReportsNullOnBadInput() = runComposeUiTest {
        val reported = mutableListOf<Int?>()
        setContent {
            TooltipHost {
                var value by remember { mutableStateOf<Int?>(5) }
                // This converter accepts only positive ints; text it rejects is reported to
                // onValueChange as null, while the field keeps what was typed.
                ValueTextField(value, { value = it; reported += it }, ConstrainedDecimalIntConverter({ it > 0 }),
                    object : TextFieldProvider<Int> {
                        @Composable
                        override fun textField(text: String, onTextChange: (String) -> Unit, value: Int?, isError: Boolean, modifier: Modifier) =
                            TextField(text, onTextChange, modifier.testTag("field"), isError = isError)
                    })
            }
        }
        onNodeWithTag("field").assertTextEquals("5")
        // "12" is legal and reported as 12; "x" does not parse and "-3" parses but breaks the > 0
        // rule, so both are reported as null, giving [12, null, null].
        onNodeWithTag("field").performTextReplacement("12")
        onNodeWithTag("field").performTextReplacement("x")
        // The parent passes the reported null back; the typed text stays
        onNodeWithTag("field").assertTextEquals("x")
        onNodeWithTag("field").performTextReplacement("-3")
        assertEquals(listOf(12, null, null), reported)
        // After hovering for 600 ms, the converter's rejection message for -3 appears.
        onNodeWithTag("field").performMouseInput { moveTo(center) }
        mainClock.advanceTimeBy(600)
        onNodeWithText("Value -3 is not legal here").assertExists()
    }

    @Test
    fun graphLineIsDrawnOnlyOverItsSamplingRange() = runComposeUiTest {
        setContent {
            FunctionLineGraph(
                Modifier.size(280.dp, 120.dp), xRange = 0.0..100.0, yRange = 0.0..10.0,
                lines = listOf(GraphLine("half", { 5.0 }, lineStyleAtPoint = FixedLineStyle(LineStyle(Color.Red, Stroke(3f))), samplingRange = 50.0..100.0))
            )
        }
        val pixels = onRoot().captureToImage().toPixelMap()
        // Collects every pixel column that holds a strongly red pixel; the check below needs the
        // first one to be at or past 178 dp in pixels, 2 dp short of the 180 dp middle.
        val redColumns = (0 until pixels.width).filter { x -> (0 until pixels.height).any { y -> pixels[x, y].let { it.red > 0.9f && it.green < 0.3f } } }
        // The plot starts after the 80 dp of y labels, so x 50 is at 80 + 200 / 2 dp
        assertTrue(redColumns.isNotEmpty() && redColumns.first() >= 178 * density.density, "$redColumns")
    }

    @Test
    fun dropdownPicksAnItem() = runComposeUiTest {
        var picked: Pair<Int, String>? = null
        setContent {
            var selected by remember { mutableStateOf("beta") }
            // The callback gets the index and the item, and the field then shows the new
            // selection.
            DropdownField(listOf("alpha", "beta", "gamma"), selected, { index, item -> selected = item; picked = index to item })
        }
        // Clicking the shown value opens the list; clicking "gamma" picks index 2, and once the
        // list closes, "alpha" is no longer shown.
        onNodeWithText("beta").performClick()
        onNodeWithText("gamma").performClick()
        assertEquals(2 to "gamma", picked)
        onNodeWithText("gamma").assertExists()
        onNodeWithText("alpha").assertDoesNotExist()
    }

    @Test
    fun keyShortcutMatchesItsKeysOnly() = runComposeUiTest {
        val pressed = mutableListOf<String>()
        setContent {
            Box(Modifier.size(10.dp).testTag("k")
                .onKeyShortcut(KeyShortcut.anyEnter() + KeyShortcut(PhysicalKey.tab)) { pressed += "confirm" }
                .onKeyShortcut(KeyShortcut.copyToClipboard) { pressed += "copy" }
                .focusable())
        }
        onNodeWithTag("k").requestFocus()
        // Copy is Meta+C on macOS and Ctrl+C elsewhere, chosen through hostOs.
        val command = if (hostOs == OperatingSystem.MacOS) Key.MetaLeft else Key.CtrlLeft
        onNodeWithTag("k").performKeyInput {
            // Enter, NumPadEnter and Tab each confirm; C alone, Shift+Tab and command+Enter match
            // nothing; command+C copies, hence three confirms and then one copy.
            pressKey(Key.Enter); pressKey(Key.NumPadEnter); pressKey(Key.Tab); pressKey(Key.C)
            withKeyDown(Key.ShiftLeft) { pressKey(Key.Tab) }
            withKeyDown(command) { pressKey(Key.C); pressKey(Key.Enter) }
        }
        assertEquals(listOf("confirm", "confirm", "confirm", "copy"), pressed)
    }

    @Test
    fun autoSuggestOffersAndChoosesASuggestion() = runComposeUiTest {
        val chosen = mutableListOf<Any>()
        setContent {
            AutoSuggestTextField<String>(
                autoSuggest = { text -> listOf("apple", "apricot", "banana").filter { it.startsWith(text) } },
                convertToName = { it },
                onValueChange = { chosen += it },
                onSuggestionChosen = { item, action -> chosen += item to action },
                textFieldWidget = { value, onValueChange, modifier -> TextField(value, onValueChange, modifier.testTag("field")) },
            )
        }
        onNodeWithTag("field").performTextInput("ap")
        onNodeWithText("apricot").assertExists()
        onNodeWithText("banana").assertDoesNotExist()
        // Down then Enter picks "apricot", the second suggestion; the field then shows it, and the
        // list closes.
        onNodeWithTag("field").performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        onNodeWithTag("field").assertTextEquals("apricot")
        onNodeWithText("apple").assertDoesNotExist()
        // onValueChange records "ap" and then "apricot", and onSuggestionChosen records the pair
        // with KeyPress, in that order.
        assertEquals(listOf<Any>("ap", "apricot", "apricot" to SuggestionChosenAction.KeyPress), chosen)
    }
}

class WidgetRulesTest {
    @Test
    fun singleItemSelectionMovesStayInItsRange() {
        // The selection is limited to indices 2..5 and starts empty: selectNext picks 2, a page of
        // 10 is clamped to 5, a further selectNext returns false, and selectIndex(9), being
        // outside the range, leaves 5.
        val model = RangeSingleItemSelectionModel(null, 2..5)
        assertTrue(model.selectNext())
        assertEquals(2, model.selectedIndex)
        assertTrue(model.selectNextPage(10))
        assertEquals(5, model.selectedIndex)
        assertFalse(model.selectNext())
        model.selectIndex(9)
        assertEquals(5, model.selectedIndex)
        assertTrue(model.selectFirst())
        // selectFirst picked 2, the range's start, so deselecting 2 clears the selection.
        model.deselectIndex(2)
        assertNull(model.selectedIndex)
    }

    @Test
    fun convertersFormatAndRejectBadTextWithAMessage() {
        // At most two decimals, and only non-negative values: 1.2345 prints as "1.23", and 2.0
        // prints as "2", with no trailing zeros.
        val converter = ConstrainedDecimalDoubleConverter(2, { it >= 0 })
        assertEquals(1.5, converter.stringToValue("1.5"))
        assertEquals("1.23", converter.valueToString(1.2345))
        assertEquals("2", converter.valueToString(2.0))
        // Illegal values and unparsable text both throw IllegalArgumentException, but with
        // different messages.
        assertEquals("Value -1 is not legal here", assertFailsWith<IllegalArgumentException> { converter.stringToValue("-1") }.message)
        assertEquals("x is not a valid number", assertFailsWith<IllegalArgumentException> { DecimalIntConverter.stringToValue("x") }.message)
    }
}
