/*
 * Picks a palette and a screen density for the program and provides them to everything composed
 * inside it. Invoking IxlavikTheme chooses LightColors or DarkColors from the colour theme
 * setting. It wraps the content in a MaterialTheme built from that palette's Material colours,
 * then provides the palette and a density scaled by the UI scale setting through composition
 * locals. Composables read the palette back through IxlavikTheme.colors, while spacing, sizes,
 * text styles and shapes are fixed values that need no composition. IxlavikColors derives Material
 * colours, row shades and scaffold colours from its BaseColors, and resistanceIndicatorColors
 * derives indicator colours from the palette's damage type map. The extension functions at the end
 * forward their arguments to Material widgets, the buttons adding a single-line Text label.
 */
package ixlavik.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eve.data.DamageType
import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.ui.widgets.PercentageViewColors

/**
 * The look of the program: colours that follow the colour theme setting, spacing, sizes, text
 * styles and shapes. `IxlavikTheme { ... }` applies it, with the UI scale setting, to its content.
 */
object IxlavikTheme {

    /**
     * The colours of the light or dark theme in effect.
     */
    val colors: IxlavikColors
        /**
         * Reads the static local that invoke provides; outside any IxlavikTheme it yields
         * LightColors, the local's default, whatever the setting says.
         */
        @Composable @ReadOnlyComposable get() = LocalIxlavikColors.current

    /**
     * Spacing, sizes, text styles and shapes are plain objects exposed as values, so callers reach
     * them as IxlavikTheme.spacing.small and so on, alongside the composable colors getter.
     */
    val spacing = Spacing

    val sizes = Sizes

    val textStyles = TextStyles

    val shapes = Shapes

    /**
     * Shows [content] in the colours of the colour theme setting, scaled by the UI scale setting.
     */
    @Composable
    operator fun invoke(content: @Composable () -> Unit) {
        val settings = IxlavikContext.settings
        // Each ColorThemeStyle case decides whether the dark palette is used; System follows the
        // operating system's dark mode as read at composition time.
        val dark = when (settings.colorThemeStyle) {
            ColorThemeStyle.System -> isSystemInDarkTheme()
            ColorThemeStyle.Light -> false
            ColorThemeStyle.Dark -> true
        }
        val colors = if (dark) DarkColors else LightColors

        // A window's content gets the window's own density, which is scaled once; content nested
        // in another IxlavikTheme of the same window is not scaled again.
        val density = LocalDensity.current
        // The setting is a percentage: 125 gives uiScale 1.25, so a base density of 1.0 becomes
        // 1.25 and every dp is drawn 25% larger. fontScale is kept as it is, yet text in sp grows
        // by the same factor because sp converts to pixels through density too.
        val uiScale = settings.uiScaleFactorPct / 100f
        // The check compares identity, not value: only the exact object that an outer IxlavikTheme
        // provided is reused, which keeps 1.25 from being applied twice (1.5625). remember keys on
        // density and uiScale, so a new Density is made only when either of them changes.
        val scaledDensity = if (density === LocalScaledDensity.current) density else remember(density, uiScale) {
            Density(density.density * uiScale, density.fontScale)
        }
        // MaterialTheme gets the palette's Material colours so stock Material widgets match it.
        // LocalScaledDensity must receive the same object as LocalDensity, or the identity check
        // above would fail in nested calls and scale again.
        MaterialTheme(colors = colors.material) {
            CompositionLocalProvider(
                LocalIxlavikColors provides colors,
                LocalDensity provides scaledDensity,
                LocalScaledDensity provides scaledDensity,
                content = content
            )
        }
    }

    /**
     * Fixed dp steps in increasing order from xxxsmall to xxxlarge; the two edge margins also feed
     * the edgeMargins extension below.
     */
    object Spacing {
        val xxxsmall = 2.dp
        val xxsmall = 4.dp
        val xsmall = 6.dp
        val small = 8.dp
        val medium = 12.dp
        val largeish = 14.dp
        val larger = 16.dp
        val xlarge = 24.dp
        val xxlarge = 32.dp
        val xxxlarge = 48.dp
        val horizontalEdgeMargin = 16.dp
        val verticalEdgeMargin = 12.dp
        val tooltipContentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
    }

    /**
     * Fixed widths and heights of widgets, and default window sizes as DpSize pairs of width and
     * height.
     */
    object Sizes {
        val maxTooltipWidth = 400.dp
        val maxSnackbarWidth = 600.dp
        val eveTypeIconSmall = 20.dp
        val fitEditorSuggestedItemsPriceWidth = 100.dp
        val fitStatsCaptionColumnWidth = 60.dp
        val fitStatsPercentageViewWidth = 64.dp
        val mainWindowDefaultSize = DpSize(1400.dp, 850.dp)
        val tournamentWindowDefaultSize = DpSize(1100.dp, 750.dp)
        val compositionListWidth = 260.dp
        val marketTreeWindowDefaultSize = DpSize(1000.dp, 750.dp)
        val marketTreeWidth = 320.dp
        val marketTreeItemHeight = 28.dp
        val marketTreeItemIconSize = 24.dp
    }

    /**
     * Fixed text styles that set only the size and, where given, the weight or alignment;
     * detailedText instead derives from the style and content colour in effect where it is called.
     */
    object TextStyles {
        val hugeTitle = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Light)
        val mediumHeading = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium)
        val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
        val footnote = TextStyle(fontSize = 11.sp)
        val tooltipRegular = TextStyle(fontSize = 13.sp)
        val percentageView = TextStyle(fontSize = 12.sp, textAlign = TextAlign.Center)

        /**
         * The current text style, smaller and in a dimmer colour, for explanations.
         */
        @Composable
        fun detailedText() = LocalTextStyle.current.copy(
            fontSize = 12.sp,
            color = LocalContentColor.current.copy(alpha = ContentAlpha.medium)
        )
    }

    /**
     * The one shape shared through IxlavikTheme.shapes: corners rounded by 4 dp.
     */
    object Shapes {
        val smallCorners = RoundedCornerShape(4.dp)
    }
}

/**
 * The margins between a pane's edges and its content.
 */
val IxlavikTheme.Spacing.edgeMargins: PaddingValues
    get() = PaddingValues(horizontal = horizontalEdgeMargin, vertical = verticalEdgeMargin)

/**
 * The basic colours that the other colours of a theme are made from.
 */
@Immutable
class BaseColors(
    val background: Color,
    val content: Color,
    val primary: Color,
    val warningContent: Color,
    val errorContent: Color,
    val errorBackground: Color,
)

/**
 * The colours of a [ThreePanelScaffold][ixlavik.ui.widgets.ThreePanelScaffold].
 */
@Immutable
class ThreePanelScaffoldColors(val sideBackground: Color)

/**
 * The colours of the light or the dark theme.
 */
@Immutable
class IxlavikColors internal constructor(
    val isLight: Boolean,
    internal val baseColors: BaseColors,
    private val tooltipBackgroundColor: Color,
    private val tooltipBorderColor: Color,
    private val sideBackground: Color,
    internal val damageTypeColors: Map<DamageType, Color>,
) {
    // Built once per palette object. The primary colour also serves as Material's secondary and
    // the background as its surface, so Material widgets show one accent and one background.
    // isLight selects lightColors or darkColors, which supply the Material colours and the light
    // flag that are not passed here.
    internal val material = with(baseColors) {
        if (isLight)
            lightColors(primary = primary, secondary = primary, background = background, surface = background, onBackground = content, onSurface = content, error = errorContent)
        else
            darkColors(primary = primary, secondary = primary, background = background, surface = background, onBackground = content, onSurface = content, error = errorContent)
    }

    // The tooltip colours are private constructor values exposed through functions, in the same
    // way as threePanelScaffold below.
    fun tooltipBackground() = tooltipBackgroundColor

    fun tooltipBorder() = tooltipBorderColor

    /**
     * The background of the row at [index] of a list whose rows alternate in shade.
     */
    fun alternatingRowBackground(index: Int) =
        if (index % 2 == 0) Color.Transparent else baseColors.content.copy(alpha = 0.04f)

    // Makes a new ThreePanelScaffoldColors on each call, holding only sideBackground.
    fun threePanelScaffold() = ThreePanelScaffoldColors(sideBackground)
}

/**
 * Public accessor for the internal baseColors, so code outside this module can read the base
 * colours.
 */
fun IxlavikColors.base(): BaseColors = baseColors

/**
 * The colours of a resistance indicator for [damageType]: the damage type's colour for the resisted
 * part, a faint shade of it for the rest.
 */
fun resistanceIndicatorColors(colors: IxlavikColors, damageType: DamageType): PercentageViewColors {
    // getValue throws NoSuchElementException if the palette's map has no entry for damageType;
    // both palettes here map the same four damage types.
    val filled = colors.damageTypeColors.getValue(damageType)
    // The unfilled colour is the damage colour at 30% alpha blended over the background into an
    // opaque colour: each channel becomes 0.3 of the damage colour plus 0.7 of the background, so
    // it looks the same whatever lies beneath the indicator.
    return PercentageViewColors(
        filled = filled,
        unfilled = filled.copy(alpha = 0.3f).compositeOver(colors.base().background),
        textColor = colors.base().content
    )
}

/**
 * The palette used when the setting or the system asks for light, and also the fallback of
 * LocalIxlavikColors.
 */
private val LightColors = IxlavikColors(
    isLight = true,
    baseColors = BaseColors(
        background = Color(0xFFF7F7F7),
        content = Color(0xFF1E1E1E),
        primary = Color(0xFF3B6FB6),
        warningContent = Color(0xFFA35C00),
        errorContent = Color(0xFFC62828),
        errorBackground = Color(0xFFFFDADA),
    ),
    tooltipBackgroundColor = Color(0xFFFFFFF2),
    tooltipBorderColor = Color(0xFF9E9E9E),
    sideBackground = Color(0xFFEBEBEB),
    damageTypeColors = mapOf(
        DamageType.EM to Color(0xFF7FB2E5),
        DamageType.THERMAL to Color(0xFFE58C8C),
        DamageType.KINETIC to Color(0xFFB5B5B5),
        DamageType.EXPLOSIVE to Color(0xFFF0B866),
    ),
)

/**
 * The dark palette has the same damageTypeColors keys as LightColors, so resistanceIndicatorColors
 * finds a colour for each of those types in either palette.
 */
private val DarkColors = IxlavikColors(
    isLight = false,
    baseColors = BaseColors(
        background = Color(0xFF1F1F1F),
        content = Color(0xFFE6E6E6),
        primary = Color(0xFF7AA7E8),
        warningContent = Color(0xFFFFB74D),
        errorContent = Color(0xFFEF5350),
        errorBackground = Color(0xFF5A1E1E),
    ),
    tooltipBackgroundColor = Color(0xFF2B2B2B),
    tooltipBorderColor = Color(0xFF5C5C5C),
    sideBackground = Color(0xFF272727),
    damageTypeColors = mapOf(
        DamageType.EM to Color(0xFF2E5E8C),
        DamageType.THERMAL to Color(0xFF8C2E2E),
        DamageType.KINETIC to Color(0xFF5E5E5E),
        DamageType.EXPLOSIVE to Color(0xFF8C6020),
    ),
)

/**
 * Static local: when invoke provides a different palette, all the content below the provider
 * recomposes, not only the composables that read it.
 */
private val LocalIxlavikColors = staticCompositionLocalOf { LightColors }

/**
 * The density that an [IxlavikTheme] has scaled by the UI scale setting.
 */
private val LocalScaledDensity = staticCompositionLocalOf<Density?> { null }

/**
 * Material Button whose label is a single line; text too long for it is clipped rather than
 * wrapped.
 */
@Composable
fun IxlavikTheme.RaisedButtonWithText(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text, maxLines = 1) }

/**
 * Same single-line label as RaisedButtonWithText, on Material's flat TextButton.
 */
@Composable
fun IxlavikTheme.FlatButtonWithText(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = TextButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text, maxLines = 1) }

/**
 * Passes the arguments positionally to Material's Checkbox; a null onCheckedChange leaves it
 * without click handling, so it only shows the state.
 */
@Composable
fun IxlavikTheme.Checkbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = androidx.compose.material.Checkbox(checked, onCheckedChange, modifier, enabled)

/**
 * Passes the arguments to Material's RadioButton; a null onClick leaves it without click handling.
 */
@Composable
fun IxlavikTheme.RadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = androidx.compose.material.RadioButton(selected, onClick, modifier, enabled)

/**
 * String overload: the field keeps the cursor and selection itself, and Material parameters not
 * listed here take their defaults.
 */
@Composable
fun IxlavikTheme.TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = false,
    minLines: Int = 1,
) = androidx.compose.material.TextField(
    value, onValueChange, modifier, readOnly = readOnly, label = label, placeholder = placeholder, trailingIcon = trailingIcon,
    isError = isError, visualTransformation = visualTransformation, singleLine = singleLine, minLines = minLines
)

/**
 * TextFieldValue overload: the caller holds the selection and composition along with the text, and
 * must pass back the value received in onValueChange.
 */
@Composable
fun IxlavikTheme.TextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = false,
    minLines: Int = 1,
) = androidx.compose.material.TextField(
    value, onValueChange, modifier, readOnly = readOnly, label = label, placeholder = placeholder, trailingIcon = trailingIcon,
    isError = isError, visualTransformation = visualTransformation, singleLine = singleLine, minLines = minLines
)

/**
 * Outlined variant of the String TextField, taking the same parameters and defaults.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = false,
    minLines: Int = 1,
) = androidx.compose.material.OutlinedTextField(
    value, onValueChange, modifier, readOnly = readOnly, label = label, placeholder = placeholder, trailingIcon = trailingIcon,
    isError = isError, visualTransformation = visualTransformation, singleLine = singleLine, minLines = minLines
)

/**
 * Outlined variant of the TextFieldValue TextField; the caller owns the selection in the same way.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = false,
    minLines: Int = 1,
) = androidx.compose.material.OutlinedTextField(
    value, onValueChange, modifier, readOnly = readOnly, label = label, placeholder = placeholder, trailingIcon = trailingIcon,
    isError = isError, visualTransformation = visualTransformation, singleLine = singleLine, minLines = minLines
)
