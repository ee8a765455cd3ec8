package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

typealias SnackbarHostState = androidx.compose.material.SnackbarHostState

/**
 * Where the snackbars of the window's content are shown.
 */
val LocalSnackbarHostState = staticCompositionLocalOf<SnackbarHostState> { error("No SnackbarHostState provided") }

/**
 * Provides [content] with a [LocalSnackbarHostState] of its own.
 */
@Composable
fun ProvideLocalSnackbarHostState(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalSnackbarHostState provides remember { SnackbarHostState() }, content = content)
