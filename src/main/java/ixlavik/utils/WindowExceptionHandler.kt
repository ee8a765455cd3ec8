/*
 * Puts an extra exception handler in front of the window exception handler factory that the
 * surrounding composition already provides, so windows inside content report each exception to
 * handler and then to the handler they would have had anyway.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory

/**
 * Has the windows in [content] pass the exceptions thrown in them to [handler] before the handler
 * they would otherwise have.
 */
@ExperimentalComposeUiApi
@Composable
fun ProvideAdditionalWindowExceptionHandler(handler: WindowExceptionHandler, content: @Composable () -> Unit) {
    val parentFactory = LocalWindowExceptionHandlerFactory.current
    // Keyed on both the handler and the parent factory, so a new factory is built when either
    // changes; without these keys a changed handler or parent would be ignored.
    val factory = remember(handler, parentFactory) {
        WindowExceptionHandlerFactory { window ->
            val parentHandler = parentFactory.exceptionHandler(window)
            WindowExceptionHandler { exception ->
                handler.onException(exception)
                parentHandler.onException(exception)
            }
        }
    }
    CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides factory, content = content)
}
