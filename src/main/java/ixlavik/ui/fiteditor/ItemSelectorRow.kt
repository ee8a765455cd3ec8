package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import compose.widgets.AutoSuggestTextField
import compose.widgets.GridScope
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ComposableSingletonsSlotRow

/**
 * The editor of a slot row: a field where the user types an item's name and picks one of the items
 * that [autoSuggest] suggests for the name that [itemNameFromText] reads from the text; the item is
 * passed to [onItemSelected]. [onTextEntered] is told of each change of the text, and
 * [itemTypeToText] gives the text of a picked item. Each suggestion is shown by [suggestedItemRow],
 * with [suggestedItemsFooter] below them; [message] is shown while the field is empty. Escape
 * cancels the editing through [onEditingCancelled].
 *
 * [groups] (named [groupName]), [itemTypeFilter] and [preventGroupSelection] are for browsing the
 * items by market group.
 */
@Composable
fun <T : Any> GridScope.GridRowScope.ItemSelectorRow(
    onItemSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: suspend (String) -> List<T>,
    itemTypeToText: (T) -> String,
    itemNameFromText: (String) -> String = { it },
    onTextEntered: (String) -> Unit = {},
    suggestedItemsFooter: (@Composable () -> Unit)? = null,
    suggestedItemRow: @Composable RowScope.(T, String) -> Unit = ComposableSingletonsSlotRow.itemText,
    message: String? = null,
    groups: List<MarketGroup>? = null,
    groupName: String? = null,
    itemTypeFilter: ((EveItemType) -> Boolean)? = null,
    preventGroupSelection: Boolean = false,
    autofocus: Boolean = true,
) {
    val focusRequester = remember { FocusRequester() }
    val suggestForName: suspend (String) -> List<T> = remember(autoSuggest, itemNameFromText) {
        { text -> autoSuggest(itemNameFromText(text)) }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .onKeyEvent { event ->
                // Reached when the suggestions, which Escape closes first, aren't shown
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape)
                    onEditingCancelled()
                // The keys typed into the field aren't the editor's key shortcuts
                !(event.isCtrlPressed || event.isMetaPressed || event.isAltPressed)
            }
    ) {
        AutoSuggestTextField(
            autoSuggest = suggestForName,
            convertToName = itemTypeToText,
            onValueChange = onTextEntered,
            onSuggestionChosen = { item, _ -> onItemSelected(item) },
            textFieldWidget = { value, onValueChange, textFieldModifier ->
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = textFieldModifier.focusRequester(focusRequester).padding(IxlavikTheme.spacing.xxsmall),
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(color = LocalContentColor.current),
                    cursorBrush = SolidColor(LocalContentColor.current),
                    decorationBox = { innerTextField ->
                        Box {
                            if (value.text.isEmpty() && (message != null))
                                Text(message, color = LocalContentColor.current.copy(alpha = ContentAlpha.disabled), maxLines = 1)
                            innerTextField()
                        }
                    }
                )
            },
            modifier = Modifier.fillMaxWidth(),
            suggestionsContainer = { _, content ->
                Column {
                    content(Modifier.heightIn(max = 300.dp))
                    suggestedItemsFooter?.invoke()
                }
            },
            suggestedItemContent = suggestedItemRow,
        )
    }
    if (autofocus) {
        LaunchedEffect(focusRequester) {
            focusRequester.requestFocus()
        }
    }
}
