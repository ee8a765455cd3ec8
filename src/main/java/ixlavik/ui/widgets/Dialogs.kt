package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import compose.input.KeyShortcut
import eve.data.ModuleSlotType
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.IxlavikTheme

/**
 * Which button of an [InnerDialog] has the focus when it opens.
 */
enum class DialogInitiallyFocusedButton {
    Confirm,
}

/**
 * A modal dialog over the window's content, with [content] above a row of buttons: [buttons], then
 * the dismiss and the confirm button when their texts are given. The confirm button (or Enter, where
 * the focused element doesn't take it) runs [onConfirm] and closes the dialog; the dismiss button and
 * Escape close it through [onDismiss].
 */
@Composable
fun InnerDialog(
    title: String? = null,
    confirmText: String?,
    dismissText: String?,
    onConfirm: (() -> Unit)?,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    initiallyFocusedButton: DialogInitiallyFocusedButton? = null,
    buttons: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val confirmFocusRequester = remember { FocusRequester() }
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
        onKeyEvent = { event ->
            when {
                event.type != KeyEventType.KeyDown -> false
                event.key == Key.Escape -> true.also { onDismiss() }
                (confirmText != null) && confirmEnabled && KeyShortcut.anyEnter().matches(event) -> true.also {
                    onConfirm?.invoke()
                    onDismiss()
                }
                else -> false
            }
        },
    ) {
        // The dimmed backdrop covers the window, so the content below can't be used meanwhile
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)), contentAlignment = Alignment.Center) {
            Surface(shape = MaterialTheme.shapes.medium, elevation = 8.dp, modifier = Modifier.widthIn(min = 300.dp, max = 600.dp)) {
                Column(
                    modifier = Modifier.padding(IxlavikTheme.spacing.larger),
                    verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
                ) {
                    if (title != null)
                        Text(title, style = IxlavikTheme.textStyles.mediumHeading)
                    content()
                    Row(
                        modifier = Modifier.align(Alignment.End),
                        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                    ) {
                        buttons?.invoke(this)
                        if (dismissText != null)
                            IxlavikTheme.FlatButtonWithText(dismissText, onClick = onDismiss)
                        if (confirmText != null) {
                            IxlavikTheme.FlatButtonWithText(
                                text = confirmText,
                                modifier = Modifier.focusRequester(confirmFocusRequester),
                                enabled = confirmEnabled,
                                onClick = {
                                    onConfirm?.invoke()
                                    onDismiss()
                                }
                            )
                        }
                    }
                }
            }
        }
    }
    if ((initiallyFocusedButton == DialogInitiallyFocusedButton.Confirm) && (confirmText != null)) {
        LaunchedEffect(Unit) {
            confirmFocusRequester.requestFocus()
        }
    }
}

/**
 * Text that looks like a link and runs [onClick] when clicked.
 */
@Composable
fun ClickableText(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.clickable(onClick = onClick),
        color = MaterialTheme.colors.primary,
        textDecoration = TextDecoration.Underline,
    )
}

/**
 * Shows the dialogs that many parts of the program use; [ProvideStandardDialogs] shows them.
 */
class StandardDialogs {

    private var dialog: (@Composable () -> Unit)? by mutableStateOf(null)

    private fun dismiss() {
        dialog = null
    }

    /**
     * Asks the user to confirm; [onConfirm] runs if they do.
     */
    fun showConfirmDialog(text: String, confirmButtonText: String, onConfirm: () -> Unit) {
        dialog = {
            InnerDialog(
                confirmText = confirmButtonText,
                dismissText = "Cancel",
                onConfirm = onConfirm,
                onDismiss = ::dismiss,
                initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
            ) {
                Text(text)
            }
        }
    }

    /**
     * Tells the user that no more remote effects of modules of [slotType] can be added.
     */
    fun showAuxModuleLimitReachedMessage(slotType: ModuleSlotType) {
        dialog = {
            InnerDialog(confirmText = "OK", dismissText = null, onConfirm = null, onDismiss = ::dismiss) {
                Text("There is no room for another ${slotType.slotName.lowercase()} slot module effect.")
            }
        }
    }

    @Composable
    internal fun Content() {
        dialog?.invoke()
    }
}

val LocalStandardDialogs = staticCompositionLocalOf<StandardDialogs> { error("No StandardDialogs provided") }

/**
 * Provides [content] with [LocalStandardDialogs], and shows the dialogs opened through it.
 */
@Composable
fun ProvideStandardDialogs(content: @Composable () -> Unit) {
    val dialogs = remember { StandardDialogs() }
    CompositionLocalProvider(LocalStandardDialogs provides dialogs) {
        content()
        dialogs.Content()
    }
}
