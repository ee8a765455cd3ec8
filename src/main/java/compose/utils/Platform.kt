package compose.utils

import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Window

enum class OperatingSystem { Linux, Windows, MacOS, Unknown }

fun getHostOs(): OperatingSystem {
    val name = System.getProperty("os.name").lowercase()
    return when {
        name.startsWith("linux") -> OperatingSystem.Linux
        name.startsWith("windows") -> OperatingSystem.Windows
        name.startsWith("mac") -> OperatingSystem.MacOS
        else -> OperatingSystem.Unknown
    }
}

@JvmField
val hostOs: OperatingSystem = getHostOs()

/**
 * The AWT window the composition is shown in.
 */
@OptIn(ExperimentalComposeUiApi::class)
val localWindow: CompositionLocal<Window?> get() = LocalAwtWindow

/**
 * The state of the window the composition is shown in.
 */
val LocalWindowState = staticCompositionLocalOf<WindowState> { error("No WindowState provided") }

/**
 * A window state at [position] with the size of the window [windowInfo] describes.
 */
fun WindowState(windowInfo: WindowInfo, position: WindowPosition, density: Density): WindowState =
    WindowState(position = position, size = with(density) { windowInfo.containerSize.toSize().toDpSize() })

/**
 * The key shortcuts of a window; one is provided for each window through [LocalKeyShortcutsManager].
 */
class KeyShortcutsManager

val LocalKeyShortcutsManager = staticCompositionLocalOf<KeyShortcutsManager> { error("No KeyShortcutsManager provided") }
