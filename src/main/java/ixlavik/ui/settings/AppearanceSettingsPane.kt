/*
 * Builds the appearance settings screen, with a color theme dropdown stacked above a UI scale
 * editor. Picking a theme writes it straight to IxlavikContext.settings. The scale is edited as
 * text and is written only on Apply or Enter, and only after a range check. The setting holds the
 * scale as a whole percent, while the field shows it as a decimal factor, so the spinner model and
 * the helpers at the bottom convert between the two forms.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.DropdownField
import compose.widgets.rememberAppendSuffixTransformation
import eve.data.toDecimalWithPrecisionAtMost
import kotlin.math.roundToInt
import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.DiscreteRangeSpinnerModel
import ixlavik.ui.widgets.Spinner
import ixlavik.ui.widgets.SpinnerTextFieldProvider

@Composable
fun AppearanceSettingsPane()
{
    Column(Modifier
        .padding(IxlavikTheme.spacing.edgeMargins)
        ,
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xlarge),
        horizontalAlignment = Alignment.Start,
    ) {
        ColorThemeStyleSelector()
        UiScaleSelector()
    }
}

//-----------------------------------------------------------------------------

@Composable
private fun ColorThemeStyleSelector() {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
    ) {
        Text("Color Theme", style = IxlavikTheme.textStyles.caption)

        // The index given to onItemSelected is ignored; only the chosen style is stored.
        DropdownField(
            items = ColorThemeStyles,
            selectedItem = IxlavikContext.settings.colorThemeStyle,
            itemToString = {
                when (it)
                {
                    ColorThemeStyle.System -> "System Style"
                    ColorThemeStyle.Light -> "Light"
                    ColorThemeStyle.Dark -> "Dark"
                }
            },
            modifier = Modifier.width(200.dp),
            onItemSelected = { i, style -> IxlavikContext.settings.colorThemeStyle = style },
        )
    }
}

/**
 * Kept at top level, so the same list instance reaches the dropdown on every recomposition.
 */
private val ColorThemeStyles = listOf<ColorThemeStyle>(
    ColorThemeStyle.System,
    ColorThemeStyle.Light,
    ColorThemeStyle.Dark,
)

//-----------------------------------------------------------------------------

@Composable
private fun UiScaleSelector() {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Seeded once from the stored percent: 150 is divided by 100 to 1.5 before formatting.
            // Because remember has no keys, a later change to the setting made elsewhere does not
            // refresh this text.
            var scaleFactorText by remember { mutableStateOf(IxlavikContext.settings.uiScaleFactorPct.toDisplayedScaleFactor()) }
            // Values are in percent; the text shows them as a factor
            val model = remember {
                // The range is 50 to 300 percent in steps of 10, the same bounds as the 0.5 to 3
                // check in isScaleFactorTextValid.
                DiscreteRangeSpinnerModel(
                    IntRange(50, 300),
                    10,
                    Int::plus,
                    Int::minus,
                    {
                        // Reads the text as a factor and converts it to percent, so "1.25" gives
                        // 125. Text that does not parse gives null.
                        toFloatOrNull()?.let { value ->
                            (value * 100).roundToInt()
                        }
                    },
                    Int::toDisplayedScaleFactor,
                )
            }
            Spinner(
                value = scaleFactorText,
                onValueChange = { scaleFactorText = it },
                model = model,
                textProvider = object : SpinnerTextFieldProvider {
                    @Composable
                    override fun textField(
                        value: String,
                        onValueChange: (String) -> Unit,
                        arrows: @Composable () -> Unit
                    ) {
                        // The suffix is only drawn, not stored, so the text keeps a bare number
                        // that toFloatOrNull can parse.
                        val visualTransformation = rememberAppendSuffixTransformation { "\u202Fx" } // U+202F: NARROW NO-BREAK SPACE

                        // This checks the outer scaleFactorText rather than the value parameter,
                        // so it uses the same text as the Apply button.
                        val isError = !isScaleFactorTextValid(scaleFactorText)

                        IxlavikTheme.OutlinedTextField(
                            value = value,
                            onValueChange = onValueChange,
                            modifier = Modifier
                                .width(120.dp)
                                .alignBy(LastBaseline)
                                .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
                                    // Enter takes the same path as the button. Invalid text is
                                    // dropped inside applyScaleFactor.
                                    applyScaleFactor(scaleFactorText)
                                },
                            label = { Text("UI Scale") },
                            singleLine = true,
                            trailingIcon = {
                                Box(
                                    Modifier.padding(end = IxlavikTheme.spacing.medium),
                                    propagateMinConstraints = true
                                ) {
                                    arrows()
                                }
                            },
                            isError = isError,
                            visualTransformation = visualTransformation,
                        )
                    }
                },
            )

            IxlavikTheme.RaisedButtonWithText(
                text = "Apply",
                modifier = Modifier.alignBy(LastBaseline),
                enabled = isScaleFactorTextValid(scaleFactorText),
            ) {
                applyScaleFactor(scaleFactorText)
            }
        }
        Text(
            text = "The UI will be scaled by this factor.\nValid values are between 0.5x and 3x.",
            style = IxlavikTheme.textStyles.detailedText(),
        )
    }
}

/**
 * Converts a percent to its factor, for example 125 becomes 1.25, with at most two decimals.
 */
private fun Int.toDisplayedScaleFactor() = (this / 100.0).toDecimalWithPrecisionAtMost(2)

private fun isScaleFactorTextValid(text: String): Boolean
{
    val value = text.toFloatOrNull() ?: return false
    // Both bounds are inclusive, so "0.5" and "3" pass but "3.01" does not. "NaN" parses, but
    // every comparison with it is false, so it is rejected.
    return 0.5f <= value && value <= 3f
}

private fun applyScaleFactor(text: String)
{
    // This repeats the check because the Enter shortcut skips the button's enabled state.
    if (!isScaleFactorTextValid(text)) return

    val value = text.toFloat()
    // Rounds to whole percent: "1.234" becomes 123.4, which is stored as 123.
    IxlavikContext.settings.uiScaleFactorPct = (value * 100).roundToInt()
}
