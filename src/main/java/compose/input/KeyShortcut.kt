package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import compose.utils.OperatingSystem
import compose.utils.hostOs

/**
 * A key on the keyboard, regardless of the character it types.
 */
@JvmInline
value class PhysicalKey(val key: Key) {
    companion object {
        val tab = PhysicalKey(Key.Tab)
        val enter = PhysicalKey(Key.Enter)
        val numPadEnter = PhysicalKey(Key.NumPadEnter)
        val C = PhysicalKey(Key.C)
        val E = PhysicalKey(Key.E)
    }
}

/**
 * Which modifier keys must be held, exactly, for a [KeyShortcut] to match.
 */
enum class KeyboardModifierMatcher(private val matches: (ctrl: Boolean, meta: Boolean, alt: Boolean, shift: Boolean) -> Boolean) {
    None({ ctrl, meta, alt, shift -> !ctrl && !meta && !alt && !shift }),

    /** Option on macOS, Alt elsewhere. */
    Alt({ ctrl, meta, alt, shift -> alt && !ctrl && !meta && !shift }),

    /** Cmd on macOS, Ctrl elsewhere. */
    Command({ ctrl, meta, alt, shift ->
        !alt && !shift && if (hostOs == OperatingSystem.MacOS) meta && !ctrl else ctrl && !meta
    });

    fun matches(event: KeyEvent) =
        matches(event.isCtrlPressed, event.isMetaPressed, event.isAltPressed, event.isShiftPressed)

    /** As shown before the key, such as "Ctrl+" (or "⌘" on macOS). */
    val displayText: String
        get() = when (this) {
            None -> ""
            Alt -> if (hostOs == OperatingSystem.MacOS) "⌥" else "Alt+"
            Command -> if (hostOs == OperatingSystem.MacOS) "⌘" else "Ctrl+"
        }
}

/**
 * One or more key combinations; the shortcut matches a key press of any of them.
 */
class KeyShortcut private constructor(private val combinations: List<Pair<KeyboardModifierMatcher, PhysicalKey>>) {
    constructor(modifiers: KeyboardModifierMatcher, key: PhysicalKey) : this(listOf(modifiers to key))
    constructor(key: PhysicalKey) : this(KeyboardModifierMatcher.None, key)

    /** A shortcut that matches both this one's combinations and [other]'s. */
    operator fun plus(other: KeyShortcut) = KeyShortcut(combinations + other.combinations)

    fun matches(event: KeyEvent) = combinations.any { (modifiers, key) ->
        event.key == key.key && modifiers.matches(event)
    }

    /** The first combination as shown to the user, such as "Ctrl+C" (or "⌘C" on macOS). */
    val displayText: String
        get() = combinations.first().let { (modifiers, key) ->
            modifiers.displayText + java.awt.event.KeyEvent.getKeyText(key.key.nativeKeyCode)
        }

    companion object {
        val copyToClipboard = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey.C)

        fun anyEnter() = KeyShortcut(PhysicalKey.enter) + KeyShortcut(PhysicalKey.numPadEnter)
    }
}

/**
 * Runs [action] when [shortcut] is pressed while this element or one of its children has focus,
 * and consumes the key press.
 */
fun Modifier.onKeyShortcut(
    shortcut: KeyShortcut,
    enabled: Boolean = true,
    onPreview: Boolean = false,
    action: () -> Unit
): Modifier {
    if (!enabled) return this
    val onEvent = { event: KeyEvent ->
        (event.type == KeyEventType.KeyDown && shortcut.matches(event)).also { if (it) action() }
    }
    return if (onPreview) onPreviewKeyEvent(onEvent) else onKeyEvent(onEvent)
}

/**
 * [onKeyShortcut] for a single [key] pressed with no modifier keys.
 */
fun Modifier.onKeyShortcut(
    key: Key,
    enabled: Boolean = true,
    onPreview: Boolean = false,
    action: () -> Unit
): Modifier = onKeyShortcut(KeyShortcut(PhysicalKey(key)), enabled, onPreview, action)
