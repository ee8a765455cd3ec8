package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import compose.widgets.IconButton

/**
 * The values a [Spinner] steps through: those of [range], [step] apart. [parse] reads a value from
 * the spinner's text (null when the text is no value) and [format] writes one.
 */
class DiscreteRangeSpinnerModel<T : Comparable<T>>(
    val range: ClosedRange<T>,
    private val step: T,
    private val plus: (T, T) -> T,
    private val minus: (T, T) -> T,
    private val parse: String.() -> T?,
    private val format: (T) -> String,
) {
    /**
     * The text of the value a step up (or down) from the one in [text], kept within the range;
     * null when [text] holds no value.
     */
    fun step(text: String, up: Boolean): String? {
        val value = text.parse() ?: return null
        val newValue = if (up) plus(value, step) else minus(value, step)
        return format(newValue.coerceIn(range))
    }
}

/**
 * Provides the text field of a [Spinner], which shows the spinner's [arrows] inside it.
 */
interface SpinnerTextFieldProvider {
    @Composable
    fun textField(value: String, onValueChange: (String) -> Unit, arrows: @Composable () -> Unit)
}

/**
 * A text field whose value can also be stepped up and down, within its range, with the arrows.
 */
@Composable
fun <T : Comparable<T>> Spinner(
    value: String,
    onValueChange: (String) -> Unit,
    model: DiscreteRangeSpinnerModel<T>,
    textProvider: SpinnerTextFieldProvider,
) {
    textProvider.textField(value, onValueChange) {
        Column {
            IconButton(
                onClick = { model.step(value, up = true)?.let(onValueChange) },
                content = ComposableSingletonsSpinner.upArrow
            )
            IconButton(
                onClick = { model.step(value, up = false)?.let(onValueChange) },
                content = ComposableSingletonsSpinner.downArrow
            )
        }
    }
}

/**
 * An arrow of a [Spinner].
 */
@Composable
fun SpinnerArrow(icon: ImageVector) = Icon(icon, contentDescription = null, Modifier.size(16.dp))
