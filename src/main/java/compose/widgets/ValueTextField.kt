package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged

import compose.utils.formatDecimal
import compose.utils.tooltip

@Composable
fun <T : Any> ValueTextField(
    // The value that should be set when input is valid
    value: T?,
    // The callback when a new value occurs; receives null when the input is invalid
    onValueChange: (T?) -> Unit,
    // Used to bidirectionally convert between string and internal value
    stringConverter: StringConverter<T>,
    // Used to generate a Compose component that reacts to text changes
    textFieldProvider: TextFieldProvider<T>,
) {
    // The internal-to-TextField value.
    // The external value has to be also kept in track in order to notify parent if external value
    // does not change.
    var internalValue: T? by remember { mutableStateOf(null) }

    // The internal-to-TextField string.
    var textValue by remember { mutableStateOf("") }

    // If the passed value is not the same as the internal value, that means the external value
    // has changed. We need to update the TextField accordingly.
    if (value != internalValue) {
        // Runs during composition whenever the parent supplies a value the field did not produce
        // itself. A null passed back for text that doesn't parse (reported as null below) keeps the
        // text as typed.
        internalValue = value
        if ((value != null) || runCatching { stringConverter.stringToValue(textValue) }.isSuccess)
            textValue = if (value == null) "" else stringConverter.valueToString(value)
    }

    // Recomputed only when textValue or the converter changes; empty text is never flagged, even
    // if parsing it reports null to the caller.
    val (isError, errorText) = remember(stringConverter) {
        derivedStateOf {
            if (textValue == "") false to null
            else {
                val result = runCatching { stringConverter.stringToValue(textValue) }
                result.isFailure to result.exceptionOrNull()?.message
            }
        }
    }.value

    fun applyNewTextValue(text: String) {
        textValue = text
        // Only RuntimeException is caught; on failure internalValue keeps the last valid value and
        // the text is left as typed.
        val parsed = try {
            stringConverter.stringToValue(text)
        } catch (e: RuntimeException) {
            onValueChange(null)
            return
        }
        // Compared with the external value, and internalValue is set before the callback, so the
        // parent passing the parsed value back does not trigger the resync above and rewrite the
        // text while typing (typing "1.50" keeps that text rather than a reformatted 1.5).
        if (parsed != value) {
            internalValue = parsed
            onValueChange(parsed)
        }
    }

    // The TextField passes a new string whenever the text has changed.
    val onTextChange = remember(stringConverter, onValueChange, value) {
        { text: String ->
            applyNewTextValue(text)
        }
    }

    // This is called when focus is lost/gained.
    // When focus lost, if there is no error, the text will be regenerated from internal value,
    // because we might have fixed the ill-format to legal input, and the user might want to see
    // how we fixed it. If there is an error, the text will stay the same.
    val onFocus = remember(isError, stringConverter) {
        { focusState: FocusState ->
            if (!focusState.hasFocus && !isError) {
                // Rewrites the text only with the last value that parsed, so invalid text survives
                // focus loss because isError blocks this branch.
                internalValue?.let { textValue = stringConverter.valueToString(it) }
            }
        }
    }

    val initializedModifier =
        Modifier.onFocusChanged(onFocus)
            .then(
                // If error, we show an error tooltip when hovering above the TextField.
                if (errorText != null) Modifier.tooltip(errorText) else Modifier
            )
    textFieldProvider.textField(
        textValue,
        onTextChange,
        internalValue,
        isError,
        initializedModifier,
    )
}

/**
 * Converts between a value and its text; [stringToValue] throws a [RuntimeException] with a
 * message for the user when the text is not a legal value.
 */
interface StringConverter<T> {
    fun valueToString(value: T): String
    fun stringToValue(string: String): T
}

/**
 * Provides the text field of a [ValueTextField].
 */
interface TextFieldProvider<T> {
    @Composable
    fun textField(text: String, onTextChange: (String) -> Unit, value: T?, isError: Boolean, modifier: Modifier)
}

val DecimalIntConverter: StringConverter<Int> = ConstrainedDecimalIntConverter(constraint = { true })

@Stable
fun DecimalDoubleConverter(decimalPlaces: Int?): StringConverter<Double> =
    object : StringConverter<Double> {
        override fun valueToString(value: Double): String =
            formatDecimal(value, decimalPlaces)

        // A failed parse throws NumberFormatException, whose message becomes the tooltip.
        override fun stringToValue(string: String): Double = string.toDouble()
    }

@Stable
fun ConstrainedDecimalIntConverter(
    constraint: ((Int) -> Boolean)?,
    constraintFailureMessage: (String) -> String = { "Value $it is not legal here" },
): StringConverter<Int> =
    if (constraint == null) DecimalIntConverter
    else object : StringConverter<Int> {
        override fun valueToString(value: Int): String = "$value"
        override fun stringToValue(string: String): Int {
            // toIntOrNull also returns null for "1.0" or numbers outside the Int range, so those
            // fail here.
            val value = string.toIntOrNull() ?: throw IllegalArgumentException("$string is not a valid number")
            // The message receives the raw input string, not the parsed number.
            if (!constraint(value)) throw IllegalArgumentException(constraintFailureMessage(string))
            return value
        }
    }

@Stable
fun ConstrainedDecimalDoubleConverter(
    decimalPlaces: Int?,
    constraint: ((Double) -> Boolean)?,
    constraintFailureMessage: (String) -> String = { "Value $it is not legal here" },
): StringConverter<Double> =
    object : StringConverter<Double> {
        override fun valueToString(value: Double): String =
            formatDecimal(value, decimalPlaces)

        override fun stringToValue(string: String): Double {
            // Strings such as "1e3" parse (to 1000.0) and then go through the constraint.
            val value = string.toDoubleOrNull() ?: throw IllegalArgumentException("$string is not a valid number")
            if (constraint != null && !constraint(value)) {
                throw IllegalArgumentException(constraintFailureMessage(string))
            }
            return value
        }
    }
