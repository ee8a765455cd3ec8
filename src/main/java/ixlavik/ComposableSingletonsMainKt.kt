package ixlavik

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import eve.data.EveItemType
import ixlavik.ui.fiteditor.DefaultSuggestedEveItemTypeIcon

/**
 * Held in an object, so the lambda is created once and shared by every caller.
 */
object ComposableSingletonsMainKt {
    // Row content for a market tree item: its icon followed by its name
    internal val itemIconAndName: @Composable RowScope.(EveItemType) -> Unit = { item: EveItemType ->
        DefaultSuggestedEveItemTypeIcon(item)
        Text(text = item.name)
    }
}
