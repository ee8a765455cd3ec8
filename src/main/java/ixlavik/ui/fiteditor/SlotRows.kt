package ixlavik.ui.fiteditor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import compose.utils.tooltip
import compose.widgets.GridScope
import eve.data.EveItemType
import eve.data.ImplantSet
import eve.data.types.BoosterType
import eve.data.types.ImplantType
import ixlavik.IxlavikContext
import ixlavik.fitting.Resource
import ixlavik.fitting.items.EveItem
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.fiteditor.effects.DisplayedEffect

/**
 * The title of a section of the fit editor, with space above it unless it's the first section.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun GridScope.SectionTitleRow(rowIndex: Int, isFirst: Boolean, title: AnnotatedString) {
    Text(
        text = title,
        modifier = Modifier.padding(
            top = if (isFirst) IxlavikTheme.spacing.xxsmall else IxlavikTheme.spacing.larger,
            bottom = IxlavikTheme.spacing.xxsmall,
        ),
        style = IxlavikTheme.textStyles.mediumHeading,
    )
}

/**
 * Appends, in a lighter style, the extra information of a section's title (such as the resources
 * its items use).
 */
@Composable
inline fun AnnotatedString.Builder.appendSectionTitleExtraInfo(block: AnnotatedString.Builder.() -> Unit) {
    withStyle(SpanStyle(fontWeight = FontWeight.Normal, color = LocalContentColor.current.copy(alpha = ContentAlpha.medium))) { block() }
}

/**
 * The text, in [invalidColor] if the use it describes isn't [valid].
 */
fun withValidUsageStyle(text: String, valid: Boolean, invalidColor: Color): AnnotatedString = buildAnnotatedString {
    if (valid) append(text) else withStyle(SpanStyle(color = invalidColor)) { append(text) }
}

/**
 * The footer of an item selector's suggestions.
 */
@Composable
fun FitEditorSuggestedItemsFooter(content: @Composable RowScope.() -> Unit) {
    Column {
        Divider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = IxlavikTheme.spacing.small, vertical = IxlavikTheme.spacing.xxsmall),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/**
 * How much of the [resource] is available, counting the [resourceUsed] by the item being replaced
 * as available.
 */
@Composable
fun FitResourceAvailableInAutoSuggestFooter(resource: Resource, resourceUsed: Double?, formatter: (Double) -> String) {
    Text(formatter(resource.available + (resourceUsed ?: 0.0)), maxLines = 1)
}

/**
 * How much of the [resource] a suggested item needs; in the error colour if more than is available
 * (counting the [currentResourceUsage] of the item being replaced as available).
 */
@Composable
fun ItemResourceNeedInSuggestedItemsRow(resource: Resource, resourceNeeded: Double, currentResourceUsage: Double?, formatter: (Double) -> String) {
    val fits = resourceNeeded <= resource.available + (currentResourceUsage ?: 0.0)
    Text(
        text = formatter(resourceNeeded),
        color = if (fits) LocalContentColor.current else IxlavikTheme.colors.base().errorContent,
        maxLines = 1,
    )
}

/**
 * The price of [amount] items of [type], if the prices are known.
 */
@Composable
fun ItemPrice(type: EveItemType, amount: Int = 1, textAlign: TextAlign? = null, modifier: Modifier = Modifier) {
    val priceInfo = IxlavikContext.eveItemPrices?.priceInfo(type, amount)
    Text(priceInfo?.toDisplayString(withUnits = false) ?: "", modifier, textAlign = textAlign, maxLines = 1)
}

/**
 * The price cell of a row (shown if prices are shown in the fit editor).
 */
@Composable
fun GridScope.GridRowScope.PriceCell(type: EveItemType, amount: Int = 1) {
    if (IxlavikContext.settings.prices.showInFitEditor)
        cell(7) { ItemPrice(type, amount, TextAlign.End, Modifier.fillMaxWidth()) }
}

/**
 * The icon of an item's type, in its row.
 */
@Composable
fun TypeIconCellContent(item: EveItem<*>) = IconCellLayout { modifier -> Icons.EveItemType(item.type, modifier) }

/**
 * Lays out an icon (given the modifier to apply to it) in an icon cell.
 */
@Composable
fun IconCellLayout(content: @Composable (Modifier) -> Unit) {
    Box(Modifier.padding(end = IxlavikTheme.spacing.xxsmall)) {
        content(Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
    }
}

/**
 * A suggested item type's icon and [text].
 */
@Composable
fun RowScope.DefaultSuggestedEveItemTypeContent(type: EveItemType, text: String) {
    DefaultSuggestedEveItemTypeIcon(type)
    Text(text, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * A suggested implant type or implant set.
 */
@Composable
fun Any.SuggestionItemContent() {
    when (this) {
        is ImplantType -> Row(verticalAlignment = Alignment.CenterVertically) {
            DefaultSuggestedEveItemTypeContent(this@SuggestionItemContent, name)
        }
        is ImplantSet -> Row(verticalAlignment = Alignment.CenterVertically) {
            DefaultSuggestedIconContainer {}
            Text(displayName, maxLines = 1)
        }
    }
}

/**
 * The content of an empty slot's row: an optional icon and [emptyText].
 */
@Composable
fun GridScope.GridRowScope.EmptyRowContent(icon: (@Composable () -> Unit)? = null, emptyText: String) {
    emptyCell(0)
    cell(1) { icon?.let { IconCellLayout { _ -> it() } } }
    cell(2, colSpan = 5) { EmptyText(emptyText) }
}

/**
 * An empty row's cell with [text].
 */
@Composable
fun GridScope.GridRowScope.EmptyGridCell(text: String) {
    emptyCell(0)
    emptyCell(1)
    cell(2, colSpan = 5) { EmptyText(text) }
}

@Composable
private fun EmptyText(text: String) =
    Text(text, color = LocalContentColor.current.copy(alpha = ContentAlpha.disabled), maxLines = 1)

/**
 * What is shown under the pointer while a row is dragged.
 */
@Suppress("UnusedReceiverParameter")
@Composable
fun GridScope.DraggedItemSlotRepresentation(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .background(IxlavikTheme.colors.base().background.copy(alpha = 0.9f), IxlavikTheme.shapes.smallCorners)
            .padding(horizontal = IxlavikTheme.spacing.small, vertical = IxlavikTheme.spacing.xxsmall),
        maxLines = 1,
    )
}

/**
 * An item's effects: the condensed values, with the full lines in the tooltip.
 */
@Composable
fun ItemEffectsCell(effects: List<DisplayedEffect>) {
    if (effects.isEmpty()) return
    Text(
        text = effects.joinToString(", ") { it.condensedText },
        modifier = Modifier.tooltip(effects.joinToString("\n") { "${it.fullText} ${it.description}" }),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The slot number of the implant, as the game names it.
 */
fun ImplantType.slotName() = "Slot $slot"

fun BoosterType.slotName() = "Slot $slot"
