/*
 * Shows what is known of an item type as tabs of name and value lines, either embedded through
 * EveItemTypeInfo or in the separate window ItemInfoWindow opens while the window manager names an
 * item type. Each ItemInfoPage pairs a tab title with a composable that renders one aspect of the
 * item from the game data in IxlavikContext. EveItemTypeInfo loops over the pages it is given,
 * wraps each in a scrolling padded box and keeps the chosen tab in remembered state.
 * ItemInfoWindow hands its window to the window manager once composed.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import compose.widgets.TabbedBox
import eve.data.EveItemType
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager

/**
 * A page of the item info panel: its [title], and what it shows of an item type.
 */
class ItemInfoPage private constructor(val title: String, val content: @Composable (EveItemType) -> Unit) {
    /**
     * The constructor is private, so these three shared instances are the only pages. Callers
     * choose and order them in the list they pass to EveItemTypeInfo.
     */
    companion object {
        val overview = ItemInfoPage("Overview") { OverviewPage(it) }
        val attributes = ItemInfoPage("Attributes") { AttributesPage(it) }
        val skillRequirements = ItemInfoPage("Skill Requirements") { SkillRequirementsPage(it) }
    }
}

/**
 * Lines of names and values.
 */
@Composable
private fun NamesAndValues(lines: List<Pair<String, String>>) {
    // The SelectionContainer lets the user select and copy the names and values.
    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
            for ((name, value) in lines) {
                Row {
                    // The fixed 260 dp name column makes every value start at the same x, whatever
                    // the name's length; longer names wrap inside the column.
                    Text(name, modifier = Modifier.width(260.dp), style = IxlavikTheme.textStyles.detailedText())
                    Text(value)
                }
            }
        }
    }
}

@Composable
private fun OverviewPage(itemType: EveItemType) {
    val marketGroups = IxlavikContext.eveData.marketGroups
    // Walks up from the item's market group through parentId and stops when a group has no parent
    // or the lookup yields null. For example, group C under B under A gives [C, B, A], reversed
    // and joined as "A › B › C". A null market group gives an empty sequence, so the empty string
    // and then "None" are shown.
    val marketGroupPath = generateSequence(itemType.marketGroup) { group -> group.parentId?.let { marketGroups[it] } }
        .toList()
        .asReversed()
        .joinToString(" › ")
    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
            Icons.EveItemType(itemType, Modifier.size(48.dp))
            Text(itemType.name, style = IxlavikTheme.textStyles.mediumHeading)
        }
        // listOfNotNull drops the meta level line when the item has none, so the page shows three
        // or four lines; the volume keeps at most two decimals.
        NamesAndValues(
            listOfNotNull(
                "Market group" to marketGroupPath.ifEmpty { "None" },
                itemType.metaLevel?.let { "Meta level" to it.toString() },
                "Volume" to "${itemType.volume.toDecimalWithPrecisionAtMost(2)} m³",
                "Type id" to itemType.itemId.toString(),
            )
        )
    }
}

@Composable
private fun AttributesPage(itemType: EveItemType) {
    val attributes = IxlavikContext.eveData.attributes
    // Each attribute id is resolved to its name and the value is shown with at most four decimals.
    // Lines are sorted by lower-cased name, so "agility" comes before "Armor" regardless of case.
    NamesAndValues(
        itemType.attributeValues
            .map { (id, value) -> attributes[id].name to value.toDecimalWithPrecisionAtMost(4) }
            .sortedBy { it.first.lowercase() }
    )
}

@Composable
private fun SkillRequirementsPage(itemType: EveItemType) {
    val eveData = IxlavikContext.eveData
    // A skill id missing from skillTypes still gets a line, labelled "Skill <id>", instead of
    // being dropped.
    val skills = itemType.requiredSkills.map { (skillId, level) ->
        (eveData.skillTypes.getOrNull(skillId)?.name ?: "Skill $skillId") to "Level $level"
    }
    // An empty requirement list shows a sentence instead of an empty table.
    if (skills.isEmpty())
        Text("No skills are required")
    else
        NamesAndValues(skills)
}

/**
 * What is known of [itemType], on the [pages] of a tabbed box; a message when there is no item.
 */
@Composable
fun EveItemTypeInfo(
    itemType: EveItemType?,
    pages: List<ItemInfoPage>,
    modifier: Modifier,
    backgroundColor: Color,
) {
    // With no item there are no tabs, only a centred message in the same padded area.
    if (itemType == null) {
        Box(modifier.padding(IxlavikTheme.spacing.edgeMargins)) {
            Text("No item selected", Modifier.align(Alignment.Center))
        }
        return
    }
    var selectedPage by remember { mutableIntStateOf(0) }
    // The stored index is clamped only when read, never rewritten. With page 2 selected and a
    // one-page list, page 0 is shown; a later three-page list returns to page 2.
    TabbedBox(
        selectedPage = selectedPage.coerceAtMost(pages.lastIndex),
        onPageSelected = { selectedPage = it },
        modifier = modifier.padding(IxlavikTheme.spacing.edgeMargins),
        contentModifier = Modifier.fillMaxSize(),
        backgroundColor = backgroundColor,
    ) {
        for (page in pages) {
            page(tab = { Text(page.title) }) {
                // The padding comes after verticalScroll, so it sits inside the scrolled area and
                // scrolls with the content.
                Box(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(IxlavikTheme.spacing.larger)) {
                    page.content(itemType)
                }
            }
        }
    }
}

/**
 * The window with the info of the item type the window manager shows info of.
 */
@Composable
fun ItemInfoWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    // With no item type, nothing below is composed, so no window exists.
    val itemType = windowManager.itemInfoWindowItemType ?: return
    IxlavikWindow(
        onCloseRequest = windowManager::closeItemInfoWindow,
        state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(600.dp, 550.dp)),
        title = itemType.name,
    ) {
        // Hands the window to the window manager's itemInfoWindow holder, and again if the window
        // object changes.
        LaunchedEffect(window) {
            windowManager.itemInfoWindow.window = window
        }
        EveItemTypeInfo(
            itemType = itemType,
            pages = listOf(ItemInfoPage.overview, ItemInfoPage.attributes, ItemInfoPage.skillRequirements),
            modifier = Modifier.fillMaxSize(),
            backgroundColor = IxlavikTheme.colors.threePanelScaffold().sideBackground,
        )
    }
}
