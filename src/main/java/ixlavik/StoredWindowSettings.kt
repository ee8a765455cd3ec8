package ixlavik

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import kotlinx.serialization.Serializable

/**
 * Stored settings of a window; [bounds] is null until the window's bounds are saved.
 */
interface StoredWindowSettings {
    var bounds: StoredWindowBounds?
}

/**
 * A window's position and size, in dp.
 */
@Serializable
data class StoredWindowBounds(val x: Int, val y: Int, val width: Int, val height: Int) {
    val position get() = WindowPosition(x.dp, y.dp)
    val size get() = DpSize(width.dp, height.dp)
}

@Serializable
data class StoredFitWindowSettings(
    var fitId: Int? = null,
    override var bounds: StoredWindowBounds? = null,
) : StoredWindowSettings

@Serializable
data class StoredWindowSettingsWithOpenState(
    var open: Boolean = false,
    override var bounds: StoredWindowBounds? = null,
) : StoredWindowSettings

@Serializable
data class StoredTournamentWindowSettings(
    var tournamentId: String? = null,
    override var bounds: StoredWindowBounds? = null,
) : StoredWindowSettings
