/*
 * Renders a ship fit's defensive stats: a three-stat summary (hitpoints, resist factor, repairs)
 * above a grid of resistances, one row per defense layer plus an optional incoming-damage row.
 * DefenseStats stacks HpStats over ResistStats, and ResistStats lays out a grid whose columns must
 * match the cells that ResistsRow and IncomingDamageRow emit. Each row fills a caption cell, one
 * PercentageView per DamageType entry and a summary cell, in that order. Hovering anywhere in the
 * incoming-damage row turns its caption into an Edit button that sends a focus request through the
 * FitEditorInteractionSource.
 */
@file:OptIn(ExperimentalGridApi::class)

package ixlavik.ui.fitstats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalGridApi
import androidx.compose.foundation.layout.Grid
import androidx.compose.foundation.layout.GridScope
import androidx.compose.foundation.layout.GridTrackSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.utils.EasyTooltipPlacement
import compose.utils.tooltip
import compose.widgets.SingleLineText
import eve.data.DamageType
import eve.data.asDps
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.asMultiplicationFactor
import eve.data.asResistFactor
import eve.data.uniformIfNullOrNone
import kotlin.math.abs
import kotlin.math.roundToInt
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense
import ixlavik.fitting.resistFactor
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditorInteraction
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import ixlavik.ui.resistanceIndicatorColors
import ixlavik.ui.widgets.PercentageView
import ixlavik.ui.widgets.ValueWithDescription
import ixlavik.ui.widgets.ValueWithDescriptionTable
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.DpOffsetY
import ixlavik.utils.localContentColorWithAlpha

/**
 * Shows one layer's resistance to one damage type as a percentage bar. Its tooltip gives the
 * damage reduction, the EHP against that type, and a comparison with the layer's average resist
 * factor.
 */
@Composable
private fun ResistView(
    damageType: DamageType,
    resonance: Double,
    hitpoints: Double,
    averageResistFactor: Double,
    modifier: Modifier = Modifier
) {
    // EHP scales raw hitpoints by the factor; for example, 1000 HP with a factor of 2 gives 2000
    // EHP against this type.
    val resistFactor = resistFactor(resonance)
    val ehp = hitpoints * resistFactor

    // The ratio is shown directly when better than average, and inverted when worse, so the shown
    // factor is always at least 1. For example, 3 against an average of 2 gives 1.5x better, while
    // 1 against 2 gives a ratio of 0.5, shown as 2x worse.
    val ratio = resistFactor / averageResistFactor

    // The bar shows resistance as 1 minus resonance; a resonance of 0.4 shows as 60.0%.
    PercentageView(
        value = (1f - resonance.toFloat()),
        decimals = 1,
        modifier = modifier.fillMaxWidth().tooltip(
            placement = EasyTooltipPlacement.ElementBottomCenter(DpOffsetY(IxlavikTheme.spacing.xxxsmall))
        ) {
            ValueWithDescriptionTable(
                ValueWithDescription(
                    resistFactor.asResistFactor(),
                    "damage reduction"
                ),
                ValueWithDescription(
                    ehp.asHitPoints(true),
                    "against ${damageType.displayNameLowercase} damage"
                ),
                ValueWithDescription(
                    when {
                        // Values within 0.0001 of each other count as equal, so rounding noise
                        // does not show as a tiny multiplier. The else branch is only reached when
                        // neither comparison holds, which catches NaN.
                        abs(resistFactor - averageResistFactor) < 0.0001 -> "same"
                        resistFactor > averageResistFactor -> (ratio).asMultiplicationFactor()
                        resistFactor < averageResistFactor -> (1 / ratio).asMultiplicationFactor()
                        else -> "same"
                    },
                    when {
                        abs(resistFactor - averageResistFactor) < 0.0001 -> "as average"
                        resistFactor > averageResistFactor -> "better than average"
                        resistFactor < averageResistFactor -> "worse than average"
                        else -> "as average"
                    }
                )
            )
        },
        colors = resistanceIndicatorColors(IxlavikTheme.colors, damageType)
    )
}

/**
 * Right-aligned caption for the first grid column. When hoverContent is given, it cross-fades
 * between the caption text and that content, following the hover state of hoveredSource.
 */
@Composable
private fun GridScope.ResistRowCaptionCell(
    text: String,
    modifier: Modifier = Modifier,
    hoverContent: (@Composable () -> Unit)? = null,
    hoveredSource: InteractionSource? = null
) {
    Box(
        modifier
            .gridItem(alignment = Alignment.CenterEnd)
            .padding(end = IxlavikTheme.spacing.xxsmall),
        contentAlignment = Alignment.CenterEnd
    ) {
        if (hoverContent == null) {
            SingleLineText(
                text = text,
                style = IxlavikTheme.textStyles.caption
            )
        } else {
            // Precondition: hoveredSource must be non-null whenever hoverContent is passed, or
            // this throws.
            hoveredSource!!
            val showHoverContent = hoveredSource.collectIsHoveredAsState().value
            // Both AnimatedVisibility children share the same Box, so they overlap in place while
            // one fades out and the other fades in.
            AnimatedVisibility(
                !showHoverContent,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                SingleLineText(
                    text = text,
                    style = IxlavikTheme.textStyles.caption
                )
            }
            AnimatedVisibility(
                showHoverContent,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                hoverContent()
            }
        }
    }
}

/**
 * Summary cell in the last column. AttractAttentionOnValueChange is keyed on the displayed text,
 * so it reacts whenever the formatted value changes.
 */
@Composable
private fun GridScope.ResistRowSummaryCell(
    text: String,
    modifier: Modifier = Modifier,
    tooltipContent: (@Composable () -> Unit)? = null
) {
    AttractAttentionOnValueChange(
        text,
        modifier = modifier
            .gridItem(alignment = Alignment.CenterStart)
            .fillMaxWidth()
            .tooltip(placement = EasyTooltipPlacement.ElementCenterStart, content = tooltipContent)
    ) {
        SingleLineText(
            text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = IxlavikTheme.spacing.xxsmall)
        )
    }
}

/**
 * Emits one full grid row for a defense layer: caption, one ResistView per damage type, then the
 * layer's EHP. The cell count must match the column count configured in ResistStats.
 */
@Composable
private fun GridScope.ResistsRow(
    name: String,
    defense: ItemDefense
) {
    val resonance = defense.resonances
    val resistFactor = defense.resistFactor
    val hp = defense.hp.value
    ResistRowCaptionCell(name)

    // Each cell compares its type's resist factor against this layer's overall resistFactor, which
    // serves as the average in the tooltip.
    DamageType.entries.forEach { damageType ->
        ResistView(
            damageType,
            resonance[damageType].value,
            defense.hp.value,
            resistFactor,
            modifier = Modifier.gridItem().maxIntrinsicWidth(IxlavikTheme.sizes.fitStatsPercentageViewWidth)
        )
    }

    ResistRowSummaryCell(
        defense.ehp.asHitPoints(true, false),
        tooltipContent = {
            ValueWithDescriptionTable(
                ValueWithDescription(
                    resistFactor.asResistFactor(),
                    "${defense.name.lowercase()} damage reduction"
                ),
                ValueWithDescription(
                    hp.asHitPoints(withUnits = false),
                    "raw hitpoints"
                )
            )
        }
    )
}

/**
 * Row showing the incoming damage pattern's share per type and its total DPS. The Edit affordance
 * is only offered when a FitEditorInteractionSource is present.
 */
@Composable
private fun GridScope.IncomingDamageRow(
    fit: Fit,
    fitEditorInteractionSource: FitEditorInteractionSource?
) {
    // A single interaction source is shared by every cell in the row through hoverableModifier, so
    // hovering any cell reveals the Edit button in the caption.
    val hoveredSource = remember { MutableInteractionSource() }
    val hoverableModifier =
        if (fitEditorInteractionSource == null) Modifier else Modifier.hoverable(hoveredSource)

    ResistRowCaptionCell(
        "Damage",
        modifier = hoverableModifier,
        hoverContent = if (fitEditorInteractionSource == null) null else {
            {
                val shape = IxlavikTheme.shapes.smallCorners
                val caption = IxlavikTheme.textStyles.caption

                SingleLineText(
                    "Edit",
                    modifier = Modifier
                        .clip(shape)
                        .clickable(
                            onClick = remember(fitEditorInteractionSource) {
                                {
                                    fitEditorInteractionSource
                                        .trySend(FitEditorInteraction.FocusIncomingDamage)
                                }
                            }
                        )
                        .focusProperties(remember { { canFocus = false } })
                        .border(1.dp, shape = shape, color = localContentColorWithAlpha().copy(alpha = 0.15f))
                        .padding(horizontal = IxlavikTheme.spacing.xsmall, vertical = IxlavikTheme.spacing.xxsmall),
                    style = caption
                )
            }
        },
        hoveredSource = hoveredSource
    )

    val pattern = fit.incomingDamage.pattern
    // Percentages come from the normalized pattern, with a uniform one substituted when there is
    // none. The tooltips and total use the raw pattern's DPS values.
    val normalizedPattern = pattern.uniformIfNullOrNone().normalized()!!

    DamageType.entries.forEach { damageType ->
        PercentageView(
            value = normalizedPattern[damageType].toFloat(),
            decimals = 0,
            modifier = Modifier
                .gridItem()
                .maxIntrinsicWidth(IxlavikTheme.sizes.fitStatsPercentageViewWidth)
                .then(hoverableModifier)
                .tooltip("${pattern[damageType].asDps(true)} incoming ${damageType.displayNameLowercase} damage"),
            colors = resistanceIndicatorColors(IxlavikTheme.colors, damageType)
        )
    }

    // A zero total is shown as N/A instead of 0 DPS.
    val totalIncomingDamage = pattern.totalDamage

    ResistRowSummaryCell(
        if (totalIncomingDamage == 0.0) "N/A" else totalIncomingDamage.asDps(false),
        modifier = hoverableModifier,
        tooltipContent = {
            ValueWithDescriptionTable(*buildList {
                add(
                    ValueWithDescription(
                        totalIncomingDamage.asDps(true),
                        "total incoming damage"
                    )
                )
                // Assumes damageByTypeOrdinal is ordered like DamageType.entries, since the index
                // is used to look up the type name.
                pattern.damageByTypeOrdinal.forEachIndexed { index, value ->
                    val type = DamageType.entries[index]
                    add(
                        ValueWithDescription(
                            value = value.asDps(true),
                            description = "${type.displayName} damage"
                        )
                    )
                }
            }.toTypedArray())
        }
    )
}

/**
 * Reports a fixed maximum intrinsic width of maxWidth, whatever the content. Any sizing that
 * relies on intrinsics, such as the Auto grid columns, therefore sees a fixed width. Actual
 * measurement passes the incoming constraints through unchanged and places the content at the
 * origin.
 */
private fun Modifier.maxIntrinsicWidth(maxWidth: Dp): Modifier = this then object: LayoutModifier {
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurable: IntrinsicMeasurable,
        height: Int
    ): Int = minOf(
        maxWidth.roundToPx()
    )

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) {
            placeable.place(0, 0)
        }
    }
}

/**
 * Top stats table with three columns: total hitpoints, the resist factor of the preferred tank
 * layer, and repair rate.
 */
@Composable
private fun HpStats(fit: Fit) {
    val hp = fit.defenses.hp
    val ehp = fit.defenses.ehp
    StatsTable(
        columns = 3,
        Stat(
            label = "Hitpoints",
            value = ehp.asHitPoints(true, true),
            tooltips = listOf(
                ValueWithDescription(
                    value = ehp.roundToInt().toString(),
                    description = "effective hitpoints"
                ),
                ValueWithDescription(
                    value = hp.roundToInt().toString(),
                    description = "raw hitpoints"
                ),
            )
        ),
        resistFactorStat(fit),
        repairStat(fit)
    )
}

/**
 * Picks the layer that best represents the fit's tank and reports its resist factor, naming the
 * layer. The tooltip lists every layer's factor.
 */
@Composable
private fun resistFactorStat(fit: Fit): Stat {
    val shield = fit.defenses.shield
    val armor = fit.defenses.armor
    val structure = fit.defenses.structure

    // Prefer the layer with the most repaired EHP; fall back to the one with the most EHP
    val defenseList = listOf(shield, armor, structure)
    // maxBy cannot fail here because the list always has three entries. On ties it keeps the first
    // one, so shield wins over armor, and armor over hull.
    val (maxRepairedDefense, maxRepairedEhp) = defenseList
        .map {
            it to (it.ehpRepairedLocally + it.ehpRepairedRemotely)
        }
        .maxBy { (_, ehpRepaired) -> ehpRepaired }

    val maxEhpDefense = defenseList.maxBy { it.ehp }
    
    // With no repairs at all, the maximum repaired EHP is 0. In that case the layer with the most
    // EHP is chosen instead.
    val preferredTankDefense = if (maxRepairedEhp > 0.0) {
        maxRepairedDefense
    } else {
        maxEhpDefense
    }
    
    val averageResistFactor = preferredTankDefense.resistFactor
    val priorityName = preferredTankDefense.name.lowercase()

    return Stat(
        label = "Resist Factor",
        value = "${averageResistFactor.asResistFactor()} ($priorityName)",
        tooltips = defenseList.map {
            ValueWithDescription(
                value = it.resistFactor.asResistFactor(),
                description = "${it.name.lowercase()} damage reduction"
            )
        }
    )
}

/**
 * Builds the total repair rate in EHP/s and a tooltip that breaks it down per layer and source.
 * Shield peak regen is excluded from the total when only armor or hull is being repaired.
 */
private fun repairStat(fit: Fit): Stat {
    val shield = fit.defenses.shield
    val armor = fit.defenses.armor
    val structure = fit.defenses.structure
    val defenseList = listOf(shield, armor, structure)

    data class HpRepair(
        val ehpAmount: Double,
        val hpAmount: Double,
        val defense: ItemDefense,
        val descriptionSuffix: String,
    )
    
    // Six entries in fixed order: local then remote repair for shield, armor and structure.
    val repairStats = mutableListOf<HpRepair>()
    defenseList.forEach {
        repairStats.add(HpRepair(it.ehpRepairedLocally, it.hpRepairedLocally, it, "repaired locally"))
        repairStats.add(HpRepair(it.ehpRepairedRemotely, it.hpRepairedRemotely, it, "repaired remotely"))
    }

    // Shield regen counts toward the total unless only the armor or the hull is being repaired
    val shieldIsNotIncluded = repairStats.none { it.ehpAmount > 0.0 && it.defense == shield } && repairStats.any {
        it.ehpAmount > 0.0 && it.defense in listOf(armor, structure)
    }

    // The asterisk marks the regen line as excluded, matching the footnote added to the tooltip
    // below.
    val shieldRegenToAdd = HpRepair(shield.peakRegenEhpPerSecond, shield.peakRegenHpPerSecond, shield, "peak regen${if (shieldIsNotIncluded) "*" else ""}")

    // For example, with armor repaired at 100 EHP/s and no shield repair, regen is excluded and
    // the total is 100. With shield repair at 50 as well, the total is 150 plus the regen.
    val totalEhpToRepairPerSecond = repairStats.sumOf { it.ehpAmount } + if (!shieldIsNotIncluded) shieldRegenToAdd.ehpAmount else 0.0

    if (!shieldIsNotIncluded) {
        // Inserting after the last shield entry (index 2) keeps regen grouped with the other
        // shield lines in the tooltip.
        repairStats.add(repairStats.indexOfLast { it.defense == shield } + 1, shieldRegenToAdd)
    } else {
        // When excluded, regen is listed last, after all counted repairs.
        repairStats += shieldRegenToAdd
    }

    return Stat(
        label = "Repairs",
        value = totalEhpToRepairPerSecond.asHitpointsPerSecond(true, true),
        tooltips = buildList {
            // Sources with exactly zero EHP/s are left out. Each remaining source contributes two
            // lines, one for EHP/s and one for raw HP/s.
            repairStats.forEach { hpRepair ->
                if (hpRepair.ehpAmount == 0.0) return@forEach
                add(
                    ValueWithDescription(
                        value = hpRepair.ehpAmount.roundToInt().toString(),
                        description = "${hpRepair.defense.name.lowercase()} EHP/s ${hpRepair.descriptionSuffix}"
                    )
                )
                add(
                    ValueWithDescription(
                        value = hpRepair.hpAmount.roundToInt().toString(),
                        description = "${hpRepair.defense.name.lowercase()} HP/s ${hpRepair.descriptionSuffix}"
                    )
                )
            }
        },
        tooltipsExtraContent = if (shieldIsNotIncluded) {
            {
                Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
                    Paragraph("*Not included in total")
                    Paragraph("Shield peak regen is suspended while other layers are repaired.")
                }
            }
        } else null
    )
}

/**
 * Resistance grid: a fixed-width caption column, one Auto column per damage type, and a 1.fr
 * summary column that takes the remaining width.
 */
@Composable
fun ResistStats(
    fit: Fit,
    fitEditorInteractionSource: FitEditorInteractionSource?,
) {
    // The config is remembered without keys, so the theme sizes and spacings are read only on
    // first composition.
    Grid(
        config = remember {
            {
                column(IxlavikTheme.sizes.fitStatsCaptionColumnWidth)
                repeat(DamageType.entries.size) {
                    column(GridTrackSize.Auto)
                }
                column(1.fr)
                columnGap(IxlavikTheme.spacing.xxsmall)
                rowGap(IxlavikTheme.spacing.xsmall)
            }
        }
    ) {
        val defenses = fit.defenses

        // Row order in the grid follows the call order: shield, armor, hull.
        ResistsRow("Shield", defenses.shield)
        ResistsRow("Armor", defenses.armor)
        ResistsRow("Hull", defenses.structure)

        if (showIncomingDamage) {
            // columnSpan must equal the grid's column count: one caption column, one per DamageType
            // entry, and one summary column. Otherwise the spacer does not cover the full row.
            Spacer(Modifier.gridItem(columnSpan = 6).height(IxlavikTheme.spacing.xxxsmall))
            IncomingDamageRow(fit, fitEditorInteractionSource)
        }
    }
}

/**
 * Stacks the hitpoint summary above the resistance grid.
 */
@Composable
fun DefenseStats(
    fit: Fit,
    fitEditorInteractionSource: FitEditorInteractionSource?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        HpStats(fit)
        ResistStats(fit, fitEditorInteractionSource)
    }
}
