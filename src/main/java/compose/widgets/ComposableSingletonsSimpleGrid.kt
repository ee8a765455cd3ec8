package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier

/**
 * An empty grid cell.
 */
internal val emptyGridCell: @Composable GridScope.GridCellScope.() -> Unit = { Spacer(Modifier) }
