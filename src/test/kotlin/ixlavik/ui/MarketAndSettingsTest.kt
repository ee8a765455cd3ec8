/*
 * Runs the market tree and the appearance settings pane in Compose UI tests against a freshly
 * initialized IxlavikContext. Each test first calls start, which closes the context, deletes the
 * saved settings.json so that default settings load, and initializes the context with the game
 * data. The market test pushes search results into the tree through a Compose state variable. The
 * settings test applies a scale and then reads it back after the settings are reloaded.
 */
package ixlavik.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.*
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.OffscreenApplicationUi
import ixlavik.loadEveData
import ixlavik.ui.market.MarketTree
import ixlavik.ui.settings.AppearanceSettingsPane
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class MarketAndSettingsTest {

    private fun start() = runBlocking {
        IxlavikContext.close()
        IxlavikPaths.createUserDirs()
        File(IxlavikPaths.USER_FILES_DIR.toString(), "settings.json").delete()
        IxlavikContext.loadSettings()
        IxlavikContext.initialize(loadEveData())
    }

    @Test
    fun `the market tree shows only the groups of the items a search finds`() = runComposeUiTest {
        start()
        // Runs the context's autoSuggest over all market items and keeps the results as a set,
        // which the tree's filter tests for membership.
        fun search(text: String) = runBlocking { IxlavikContext.autoSuggest.allMarketItems(text) }.toSet()
        // Held in Compose state, so assigning a new search later recomposes the tree with the new
        // filter.
        var found by mutableStateOf(search("cap booster"))
        var selectedItems: List<EveItemType>? = null
        setContent {
            OffscreenApplicationUi {
                val items = found
                MarketTree(Modifier, filterBy = { it in items }, filterByIsActive = true, onMarketGroupItemSelected = { selectedItems = it?.itemTypes })
            }
        }
        onNodeWithText("Ships").assertDoesNotExist()
        onNodeWithText("Cap Booster Charges").performClick()  // Found expanded
        waitUntil { selectedItems != null }
        // Sorted by name, so the check does not depend on the order in which the group lists its
        // items.
        assertEquals(listOf("Cap Booster 100", "Cap Booster 25", "Cap Booster 50"), selectedItems?.map { it.name }?.sorted())
        // Another search makes a new tree, expanded, with no group selected: no items
        found = search("hobgoblin")
        waitUntil { selectedItems == null }
        onNodeWithText("Light Scout Drones").assertExists()
    }

    @Test
    fun `the appearance pane changes the UI scale and saves it`() = runComposeUiTest {
        start()
        setContent {
            OffscreenApplicationUi { AppearanceSettingsPane() }
        }
        val scaleField = onNode(hasSetTextAction() and hasText("UI Scale"))
        scaleField.performTextReplacement("5")
        onNodeWithText("Apply").assertIsNotEnabled()  // Out of range
        scaleField.performTextReplacement("1.5")
        onNodeWithText("Apply").performClick()
        // The field takes a factor and the setting stores a percent, so 1.5 becomes 150.
        assertEquals(150, IxlavikContext.settings.uiScaleFactorPct)

        // The value survives closing and reloading the settings; it is then set back to 100 before
        // the context is closed again.
        IxlavikContext.close()
        IxlavikContext.loadSettings()
        assertEquals(150, IxlavikContext.settings.uiScaleFactorPct)
        IxlavikContext.settings.uiScaleFactorPct = 100
        IxlavikContext.close()
    }
}
