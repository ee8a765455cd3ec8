package ixlavik.ui.widgets

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A single-line field for a search text, with a search icon and [placeholder] while it is empty.
 * [focusRequester] is applied to the text field itself, e.g. to focus it when it appears.
 */
@Composable
fun SearchField(
    text: String,
    placeholder: String,
    onTextChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: Modifier = Modifier,
) {
    OutlinedTextField(
        value = text,
        onValueChange = onTextChanged,
        modifier = modifier.then(focusRequester).fillMaxWidth(),
        placeholder = { Text(placeholder) },
        leadingIcon = ComposableSingletonsSearchField.searchIcon,
        singleLine = true,
    )
}
