package ixlavik

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindowState
import compose.utils.TooltipHost
import compose.utils.TooltipHostProperties
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TooltipHostPropertiesDecorator
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.awt.Dimension

/**
 * The window manager of the composition.
 */
val LocalIxlavikWindowManager = staticCompositionLocalOf<IxlavikWindowManager> { error("No IxlavikWindowManager provided") }

/**
 * The state of a window that is either closed, or open with its settings and, once shown, its AWT
 * window.
 */
sealed interface SimpleSavedWindowState {
    data object Closed : SimpleSavedWindowState

    class Open(val windowSettings: IxlavikSettings.WindowSettingsWithOpenState) : IxlavikWindowInfo(), SimpleSavedWindowState
}

private val WindowMinimumSize = DpSize(800.dp, 500.dp)
private val CompactWindowMinimumSize = DpSize(400.dp, 300.dp)

/**
 * A window of the program: its content is in the program's theme, with the tooltip host, standard
 * dialogs, snackbar host state and key shortcuts manager of the window. The window can't be made
 * smaller than [minSize].
 */
@Composable
fun IxlavikWindow(
    onCloseRequest: () -> Unit,
    state: WindowState,
    title: String,
    compactMinimumSize: Boolean = true,
    minSize: DpSize = if (compactMinimumSize) CompactWindowMinimumSize else WindowMinimumSize,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    Window(onCloseRequest = onCloseRequest, state = state, title = title) {
        LaunchedEffect(window, minSize) {
            // Only once the window has its state's size (after its first frame): set earlier, the minimum size can
            // replace the state's size
            withFrameNanos { }
            window.minimumSize = Dimension(minSize.width.value.toInt(), minSize.height.value.toInt())
        }
        IxlavikTheme {
            windowBackgroundFlashingOnCloseWorkaround()
            CompositionLocalProvider(
                LocalWindowState provides state,
                LocalSnackbarHostState provides remember { SnackbarHostState() },
                LocalKeyShortcutsManager provides remember { KeyShortcutsManager() },
            ) {
                TooltipHost(TooltipHostProperties(decorator = TooltipHostPropertiesDecorator)) {
                    ProvideStandardDialogs {
                        Surface(Modifier.fillMaxSize()) {
                            content()
                        }
                    }
                }
            }
        }
    }
}

/**
 * The state of a window, with the position and size that [settings] hold (the defaults when they
 * hold none, and no smaller than [minSize]); the window's bounds are saved into [settings] whenever
 * they change.
 */
@Composable
fun rememberWindowStateAndUpdateSettings(
    settings: IxlavikSettings.WindowSettings,
    defaultPosition: () -> WindowPosition,
    defaultSize: () -> DpSize,
    minSize: DpSize = DpSize.Zero,
): WindowState {
    val state = rememberWindowState(
        position = settings.getPosition() ?: defaultPosition(),
        size = (settings.getSize() ?: defaultSize()).let { DpSize(max(it.width, minSize.width), max(it.height, minSize.height)) },
    )
    LaunchedEffect(state, settings) {
        snapshotFlow { state.position to state.size }.collect {
            settings.setBounds(state)
        }
    }
    return state
}
