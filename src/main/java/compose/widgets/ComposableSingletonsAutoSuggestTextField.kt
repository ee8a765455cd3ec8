package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier

/**
 * Default container for the suggestions; shows the given content with an empty [Modifier].
 */
internal val defaultSuggestionsContainer: @Composable (List<Any?>, content: @Composable (Modifier) -> Unit) -> Unit = { _, content -> content(Modifier) }

/**
 * Default content of a suggested item; shows its text.
 */
internal val defaultSuggestedItemContent: @Composable RowScope.(Any?, text: String) -> Unit = { _, text -> DefaultTextItemContent(text) }
