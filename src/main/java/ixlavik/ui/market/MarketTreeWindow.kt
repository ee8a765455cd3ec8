/*
 * Shows a market browsing window only while the window manager's saved state for it is Open: a
 * searchable market tree on the left and, in the center, the item types of the selected market
 * group above an info panel for the selected item type. Selection moves through Compose state: the
 * tree's callback sets the displayed group item, the list's callback sets the selected item type,
 * and the info panel reads it. Search text becomes a set of matching item types in a background
 * coroutine, and the tree filters against that set. Closing the window is handed to the window
 * manager.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowPosition

import compose.utils.requestInitialFocus
import compose.widgets.LocalSnackbarHostState
import compose.widgets.ProvideLocalSnackbarHostState

import eve.data.EveItemType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ixlavik.LocalIxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.EveItemTypeInfo
import ixlavik.ui.ItemInfoPage
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.ThreePanelScaffold

/**
 * The pages handed to EveItemTypeInfo, in display order; a top-level value, so the same list
 * instance is passed on every recomposition.
 */
private val ItemInfoPages = listOf(
    ItemInfoPage.overview,
    ItemInfoPage.attributes,
    ItemInfoPage.skillRequirements,
)

@Composable
fun MarketTreeWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    val windowState = windowManager.marketTreeWindowState
    // When the state is not Open nothing is composed, so the window goes away and all state
    // remembered inside it, such as the selection and filter text, is dropped.
    if (windowState is SimpleSavedWindowState.Open) {
        IxlavikWindow(
            onCloseRequest = windowManager::closeMarketTreeWindow,
            state = rememberWindowStateAndUpdateSettings(
                settings = windowState.windowSettings,
                defaultPosition = { WindowPosition.PlatformDefault },
                defaultSize = { IxlavikTheme.sizes.marketTreeWindowDefaultSize }
            ),
            compactMinimumSize = false,
            title = "Market",
        ) {
            MarketTreeWindowContent(modifier = Modifier.fillMaxSize())

            // Keyed on both the saved state and the window, so the stored window reference is set
            // again whenever either changes; this runs as an effect after composition, not during
            // it.
            LaunchedEffect(windowState, window) {
                windowState.window = window
            }
        }
    }
}

@Composable
private fun MarketTreeWindowContent(modifier: Modifier) {
    ProvideLocalSnackbarHostState {
        // Held above both panels so the left panel can write it and the center panel can read it;
        // it starts as null, so the center list is empty until a group is chosen.
        var displayedMarketGroupItem by remember { mutableStateOf<MarketTreeGroupItem?>(null) }
        val snackbarHostState = LocalSnackbarHostState.current

        ThreePanelScaffold(
            modifier = modifier,
            leftPanel = {
                MarketTreeWithSearchField(
                    onLeafMarketGroupSelected = { displayedMarketGroupItem = it },
                    modifier = Modifier
                        .width(IxlavikTheme.sizes.marketTreeWidth)
                        .fillMaxHeight()
                )
            },
            centerPanel = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
                ) {
                    // Not keyed on the displayed group, so choosing another group keeps the
                    // previously selected item type in the info panel.
                    var selectedItemType by remember { mutableStateOf<EveItemType?>(null) }

                    // Recomputed only when the displayed group item changes, and null while no
                    // group is chosen.
                    val displayedMarketGroupItemTypes =
                        remember(displayedMarketGroupItem) { displayedMarketGroupItem?.itemTypes }
                    // With weights 3 and 2, the list takes three fifths of the column's height and
                    // the info panel takes two fifths.
                    MarketGroupItemsList(
                        itemTypes = displayedMarketGroupItemTypes,
                        marketGroup = displayedMarketGroupItem?.marketGroup,
                        onItemTypeSelected = { selectedItemType = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(3f)
                    )

                    EveItemTypeInfo(
                        itemType = selectedItemType,
                        pages = ItemInfoPages,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(2f),
                        backgroundColor = IxlavikTheme.colors.threePanelScaffold().sideBackground
                    )
                }
            },
            snackbarHostState = snackbarHostState,
        )
    }
}

@Composable
private fun MarketTreeWithSearchField(
    onLeafMarketGroupSelected: (MarketTreeGroupItem?) -> Unit,
    modifier: Modifier
) {
    Column(modifier) {
        var filterText by remember { mutableStateOf("") }

        SearchField(
            text = filterText,
            placeholder = "Item name",
            onTextChanged = { filterText = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = IxlavikTheme.spacing.verticalEdgeMargin,
                    bottom = IxlavikTheme.spacing.small
                )
                .padding(
                    horizontal = IxlavikTheme.spacing.horizontalEdgeMargin
                ),
            focusRequester = Modifier.requestInitialFocus()
        )

        // Matching items are computed off the UI thread; null means no filter is applied
        val allMarketItems = IxlavikContext.autoSuggest.allMarketItems
        // The producer restarts whenever filterText changes, and the state starts as null, so the
        // tree is unfiltered until the first result arrives.
        val filteredItems = produceState<Set<EveItemType>?>(null, filterText) {
            withContext(Dispatchers.Default) {
                // Whitespace-only text counts as blank; for example, "  " yields null, which turns
                // filtering off instead of matching nothing.
                value = if (filterText.isBlank()) null else allMarketItems(filterText).toSet()
            }
        }.value

        // With a null set every item passes; with a non-null set only its members pass, so an
        // empty result hides every item while filterByIsActive stays true.
        MarketTree(
            modifier = Modifier.weight(1f),
            filterBy = { filteredItems?.contains(it) ?: true },
            filterByIsActive = filteredItems != null,
            onMarketGroupItemSelected = onLeafMarketGroupSelected
        )
    }
}
