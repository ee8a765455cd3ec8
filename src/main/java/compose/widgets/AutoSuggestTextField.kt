/*
 * Implements a text field with a pop-up list of suggestions, computed from the typed text by a
 * suspend function. Three states drive it. query is set on each text change and cleared by
 * choosing, Escape or dismissal. suggestions is recomputed in an effect whenever query changes.
 * highlighted is the row index that Up and Down move. Keys are read in the preview pass, so the
 * list reacts before the field does, and the Popup sits under the field at the width the Box last
 * measured.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import compose.input.KeyShortcut

/**
 * How the user chose a suggestion.
 */
enum class SuggestionChosenAction { Click, KeyPress }

/**
 * A suggested item's text, on one line.
 */
@Composable
fun DefaultTextItemContent(text: String) = Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)

/**
 * A text field that, as the user types, lists the items [autoSuggest] gives for the text below it.
 * Up and Down move through the list, [pressKeyShortcuts] or a click choose the item, Escape
 * closes the list. Choosing an item puts its name in the field and reports it to
 * [onValueChange] and [onSuggestionChosen].
 *
 * @param suggestionsContainer shows the list (its content, given a modifier) for the suggestions
 * @param textFieldWidget the text field, given its value, its change callback and its modifier
 */
@Composable
fun <T> AutoSuggestTextField(
    autoSuggest: suspend (String) -> List<T>,
    convertToName: (T) -> String,
    onValueChange: (String) -> Unit,
    onSuggestionChosen: (T, SuggestionChosenAction) -> Unit,
    textFieldWidget: @Composable (TextFieldValue, (TextFieldValue) -> Unit, Modifier) -> Unit,
    modifier: Modifier = Modifier,
    initialValue: T? = null,
    pressKeyShortcuts: KeyShortcut = KeyShortcut.anyEnter(),
    suggestionsContainer: @Composable (List<T>, @Composable (Modifier) -> Unit) -> Unit = defaultSuggestionsContainer,
    suggestedItemContent: @Composable RowScope.(T, String) -> Unit = defaultSuggestedItemContent,
    emptyListContent: @Composable () -> Unit = {},
    itemModifier: (T) -> Modifier = { Modifier.fillMaxWidth() },
) {
    // This starts from initialValue's name, or empty text when it is null, with the cursor after
    // the last character. remember means a later change of initialValue does not reset the text.
    var value by remember { mutableStateOf(initialValue?.let(convertToName).orEmpty().let { TextFieldValue(it, TextRange(it.length)) }) }
    // The text to suggest for; null while no suggestions are wanted
    var query by remember { mutableStateOf<String?>(null) }
    // null hides the popup, while an empty list still opens it with emptyListContent.
    var suggestions by remember { mutableStateOf<List<T>?>(null) }
    var highlighted by remember { mutableIntStateOf(0) }
    // This is the Box's last measured size. Its height places the popup and its width sets the
    // list's width.
    var size by remember { mutableStateOf(IntSize.Zero) }

    // The effect is keyed on query, so each new text cancels a running autoSuggest call and starts
    // another. A null query sets suggestions to null. Highlight returns to the first row whenever
    // the list is recomputed.
    LaunchedEffect(query) {
        suggestions = query?.let { autoSuggest(it) }
        highlighted = 0
    }

    // Click and key press share this. It puts the item's name in the field with the cursor at the
    // end and clears query so the list closes. Then it reports the name to onValueChange before
    // calling onSuggestionChosen.
    fun choose(item: T, action: SuggestionChosenAction) {
        val name = convertToName(item)
        value = TextFieldValue(name, TextRange(name.length))
        query = null
        onValueChange(name)
        onSuggestionChosen(item, action)
    }

    Box(modifier.onSizeChanged { size = it }) {
        textFieldWidget(
            value,
            { newValue ->
                if (newValue.text != value.text) {
                    // Only a change of text starts a search. Cursor or selection moves leave the
                    // list as it is.
                    query = newValue.text
                    onValueChange(newValue.text)
                }
                // newValue is stored even when the text is unchanged, so cursor and selection
                // moves are kept.
                value = newValue
            },
            Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
                val shown = suggestions ?: return@onPreviewKeyEvent false
                // With no list open, or for a key release, the event goes on to the field
                // untouched.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when {
                    // Down stops at the last row: with three suggestions and highlighted 2, it
                    // stays 2. With an empty list lastIndex is -1, so highlighted becomes -1 and
                    // no row is drawn highlighted.
                    event.key == Key.DirectionDown -> highlighted = (highlighted + 1).coerceAtMost(shown.lastIndex)
                    event.key == Key.DirectionUp -> highlighted = (highlighted - 1).coerceAtLeast(0)
                    // The text stays. Clearing query makes the effect set suggestions to null,
                    // which removes the popup.
                    event.key == Key.Escape -> query = null
                    // By default this matches Enter or numpad Enter with no modifier keys. The
                    // non-empty check keeps shown[highlighted] from being read on an empty list.
                    pressKeyShortcuts.matches(event) && shown.isNotEmpty() ->
                        choose(shown[highlighted], SuggestionChosenAction.KeyPress)
                    else -> return@onPreviewKeyEvent false
                }
                // Every handled key is consumed, so the field does not also act on it, for example
                // by moving the cursor.
                true
            }
        )
        // Returning from the Box here composes the field alone, with no popup.
        val shown = suggestions ?: return@Box
        // An offset of the field's height puts the popup's top at the field's bottom. A dismiss
        // request closes the list the same way Escape does.
        Popup(offset = IntOffset(0, size.height), onDismissRequest = { query = null }) {
            // The container gets the list and a lambda it calls with a modifier. That modifier
            // goes on the scrolling column below.
            suggestionsContainer(shown) { containerModifier ->
                Surface(Modifier.width(with(LocalDensity.current) { size.width.toDp() }), elevation = 8.dp) {
                    // The list scrolls vertically inside a Surface as wide as the field.
                    Column(containerModifier.verticalScroll(rememberScrollState())) {
                        // An empty list shows only this content, because the loop below then draws
                        // no rows.
                        if (shown.isEmpty()) emptyListContent()
                        // Only the row whose index equals highlighted gets the tinted background.
                        // A click on any row chooses it with the Click action.
                        shown.forEachIndexed { index, item ->
                            Row(
                                itemModifier(item)
                                    .background(if (index == highlighted) MaterialTheme.colors.primary.copy(alpha = 0.24f) else Color.Transparent)
                                    .clickable { choose(item, SuggestionChosenAction.Click) }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The row content gets the item and its name from convertToName,
                                // which is called again for each row on every composition.
                                suggestedItemContent(item, convertToName(item))
                            }
                        }
                    }
                }
            }
        }
    }
}
