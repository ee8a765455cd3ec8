/*
 * Shows an item type either as read-only text holding the initial item's name or as an editable
 * auto-suggest field. In editable mode, a typed name is looked up in the name map and the result
 * goes to onItemSelected, and choosing a suggestion calls onSuggestedItemSelected. Suggestions
 * that fail isLegalItem get the theme's error background. Both modes get their text field from the
 * given provider.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import compose.input.KeyShortcut
import compose.input.PhysicalKey
import compose.widgets.AutoSuggestTextField
import compose.widgets.SuggestionChosenAction

import eve.data.EveItemType

import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base

@Composable
fun <T : EveItemType> ItemSelectionField(
    itemTypeByName: Map<String, T>,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    initialItem: T? = null,
    autoSuggest: suspend (String) -> List<T>,
    onItemSelected: (T?) -> Unit,
    onSuggestedItemSelected: () -> Unit,
    isLegalItem: (T) -> Boolean = { true },
    textFieldProvider: ItemSelectionTextFieldProvider,
) {
    if (readOnly) {
        // With no initial item, the field shows an empty string, and onValueChange ignores edits,
        // so the text never changes.
        val initialName = initialItem?.name ?: ""
        textFieldProvider.Provide(
            value = TextFieldValue(initialName),
            onValueChange = { },
            modifier = modifier,
            readOnly = true,
        )
    } else {
        // Either Enter or Tab confirms the selection
        val pressKeySelectionKey = KeyShortcut.anyEnter() + KeyShortcut(PhysicalKey.tab)

        // Remembered per map and callback so one lambda is reused across recompositions; a name
        // missing from the map, such as partly typed text, gives null.
        val onNameSelected = remember(itemTypeByName, onItemSelected) {
            { name: String -> onItemSelected(itemTypeByName[name]) }
        }
        // Drops the chosen item and action, so the caller learns only that some suggestion was
        // picked.
        val onSuggestedSelected = remember(onSuggestedItemSelected) {
            { _: T, _: SuggestionChosenAction -> onSuggestedItemSelected() }
        }

        // Read in the composable body and captured by itemModifier below.
        val errorBackground = IxlavikTheme.colors.base().errorBackground
        AutoSuggestTextField(
            modifier = modifier,
            initialValue = initialItem,
            autoSuggest = autoSuggest,
            convertToName = EveItemType::name,
            onValueChange = onNameSelected,
            onSuggestionChosen = onSuggestedSelected,
            pressKeyShortcuts = pressKeySelectionKey,
            suggestedItemContent = { itemType, _ ->
                Text(itemType.name)
            },
            emptyListContent = {
                Text("No matching items")
            },
            itemModifier = {
                if (isLegalItem(it)) {
                    // Legal items keep full width with no background, so only illegal ones stand
                    // out.
                    Modifier.fillMaxWidth()
                } else {
                    Modifier
                        .fillMaxWidth()
                        .background(errorBackground)
                }
            },
            textFieldWidget = { value, onValueChange, containerModifier ->
                textFieldProvider.Provide(value, onValueChange, containerModifier, false)
            },
        )
    }
}

/**
 * Provides the text field of an [ItemSelectionField]; the companion's extensions make the text
 * fields of the platform.
 */
interface ItemSelectionTextFieldProvider {
    /**
     * Only the read-only branch passes readOnly as true; the editable field always passes false.
     */
    @Composable
    fun Provide(value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, modifier: Modifier, readOnly: Boolean)

    companion object
}
