/*
 * Keeps one Compose window in state and hands it to deiconifyAndBringToFront on request.
 */
package ixlavik

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow

import ixlavik.utils.deiconifyAndBringToFront

@Stable
open class IxlavikWindowInfo {
    /**
     * This is snapshot state, so composables that read it recompose when it is assigned.
     */
    var window: ComposeWindow? by mutableStateOf(null)

    fun bringWindowToFront() {
        // Does nothing until window is set.
        window?.let { window ->
            window.deiconifyAndBringToFront()
        }
    }
}
