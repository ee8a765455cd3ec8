package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.utils.tooltip
import compose.widgets.SingleLineText
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import ixlavik.ui.widgets.ValueWithDescription
import ixlavik.ui.widgets.ValueWithDescriptionTable
import ixlavik.utils.AttractAttentionOnValueChange

/**
 * Whether the resistances show the row of the incoming damage they are computed against.
 */
internal const val showIncomingDamage = true

/**
 * A value shown in a [StatsTable]: its [label], the [value] and, in its tooltip, [tooltips] with
 * [tooltipsExtraContent] below them.
 */
class Stat(
    val label: String,
    val value: String,
    val tooltips: List<ValueWithDescription> = emptyList(),
    val tooltipsExtraContent: (@Composable () -> Unit)? = null,
)

/**
 * The stats in rows of [columns] stats each: the label above the value, which grows briefly when it
 * changes.
 */
@Composable
fun StatsTable(columns: Int, vararg stats: Stat) {
    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        for (row in stats.toList().chunked(columns)) {
            Row(Modifier.fillMaxWidth()) {
                for (stat in row) {
                    val hasTooltip = stat.tooltips.isNotEmpty() || (stat.tooltipsExtraContent != null)
                    Column(
                        Modifier.weight(1f).tooltip(
                            content = if (!hasTooltip) null else {
                                {
                                    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
                                        if (stat.tooltips.isNotEmpty())
                                            ValueWithDescriptionTable(*stat.tooltips.toTypedArray())
                                        stat.tooltipsExtraContent?.invoke()
                                    }
                                }
                            }
                        )
                    ) {
                        SingleLineText(stat.label, style = IxlavikTheme.textStyles.caption)
                        AttractAttentionOnValueChange(stat.value) {
                            SingleLineText(stat.value)
                        }
                    }
                }
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * A paragraph of text in a tooltip.
 */
@Composable
fun Paragraph(text: String) = Text(text, style = IxlavikTheme.textStyles.footnote)

/**
 * The stats of [fit]: its defenses and resistances, capacitor, signature, drone control range and
 * price. The "Edit" action of the incoming damage asks the fit editor of
 * [fitEditorInteractionSource] to show the incoming damage.
 */
@Composable
fun FitStats(
    fit: Fit,
    modifier: Modifier = Modifier,
    fitEditorInteractionSource: FitEditorInteractionSource? = null,
) {
    Column(
        modifier = modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger)
    ) {
        DefenseStats(fit, fitEditorInteractionSource)
        MiscStats(fit)
    }
}
