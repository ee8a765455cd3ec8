/*
 * Two composables show text on one line, cut with an ellipsis: the String overload wraps its text
 * in an AnnotatedString and passes it to the AnnotatedString overload, which calls Material Text.
 * The third builds a VisualTransformation that shows a suffix after a text field's text and maps
 * cursor offsets so the suffix never becomes editable text.
 */
package compose.widgets

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow

/**
 * Text on one line, cut with an ellipsis.
 */
@Composable
fun SingleLineText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current
) = SingleLineText(AnnotatedString(text), modifier, color, style)

/**
 * Both overloads end here, with maxLines set to 1 and TextOverflow.Ellipsis.
 */
@Composable
fun SingleLineText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current
) = Text(text, modifier, color, maxLines = 1, overflow = TextOverflow.Ellipsis, style = style)

/**
 * Shows the text [suffix] gives after a text field's text, without making it part of the text.
 */
@Composable
fun rememberAppendSuffixTransformation(suffix: () -> String): VisualTransformation {
    // The suffix lambda runs on every recomposition, but its string is the remember key, so the
    // transformation is only rebuilt when the string changes.
    val suffixText = suffix()
    return remember(suffixText) {
        VisualTransformation { text ->
            TransformedText(text + AnnotatedString(suffixText), object : OffsetMapping {
                // The suffix comes after the text, so every original offset stays the same.
                override fun originalToTransformed(offset: Int) = offset
                // Offsets inside the suffix are clamped to the end of the text: with "12" and
                // suffix " kg", transformed offset 4 maps to 2.
                override fun transformedToOriginal(offset: Int) = offset.coerceAtMost(text.length)
            })
        }
    }
}
