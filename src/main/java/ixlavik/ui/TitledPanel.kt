/*
 * Lays out a header row above the caller's content in one Column. The title takes all the width
 * left after the optional actions button, so the button keeps its natural size at the row's right
 * end and a long title is cut to one line with an ellipsis.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

/**
 * A panel with [title] and, beside it, [actionsButton] above [content].
 */
@Composable
fun TitledPanel(
    title: String,
    modifier: Modifier = Modifier,
    actionsButton: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(modifier) {
        // The end padding is smaller than the start, so the actions button sits close to the right
        // edge; start and top use the edge margins.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = IxlavikTheme.spacing.horizontalEdgeMargin,
                    end = IxlavikTheme.spacing.xsmall,
                    top = IxlavikTheme.spacing.verticalEdgeMargin,
                    bottom = IxlavikTheme.spacing.small,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                style = IxlavikTheme.textStyles.mediumHeading,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // With no actions button the title fills the whole row.
            actionsButton?.invoke()
        }
        content()
    }
}
