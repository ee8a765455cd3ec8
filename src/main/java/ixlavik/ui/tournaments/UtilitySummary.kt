package ixlavik.ui.tournaments

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import compose.utils.tooltip
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.tournaments.Composition
import ixlavik.ui.IxlavikTheme
import org.jetbrains.compose.resources.painterResource

/**
 * How many modules of a utility are fitted online (or active), and how many offline.
 */
data class UtilityCounts(val online: Int, val offline: Int)

/**
 * The counts of each of [utilities] among the modules of the fits, each fit counted as many times
 * as its amount; utilities none of the fits has are left out.
 */
fun EveData.utilityCounts(fitsAndAmounts: List<Pair<Fit, Int>>, utilities: List<Utility>): Map<Utility, UtilityCounts> =
    utilities.associateWith { utility ->
        var online = 0
        var offline = 0
        for ((fit, amount) in fitsAndAmounts) {
            for (module in fit.modules.all) {
                if (!utility.matcher(this, module.type)) continue
                if (module.state >= Module.State.ONLINE) online += amount else offline += amount
            }
        }
        UtilityCounts(online, offline)
    }.filterValues { (it.online + it.offline) > 0 }

/**
 * The fits of the composition's active ships (those that have one), with the ships' amounts.
 */
fun Composition.activeFitsAndAmounts(): List<Pair<Fit, Int>> = ships.mapNotNull { ship ->
    if ((ship == null) || !ship.active) return@mapNotNull null
    val fitHandle = ship.fitId?.let(IxlavikContext.fits::handleById) ?: return@mapNotNull null
    IxlavikContext.fits.engineFitOf(fitHandle) to ship.amountOrOne
}

/**
 * The utility summary of a composition: the utilities of its active ships.
 */
fun compositionUtilityCounts(composition: Composition): Map<Utility, UtilityCounts> =
    IxlavikContext.eveData.utilityCounts(composition.activeFitsAndAmounts(), Utility.summaryEntries)

/**
 * The utilities of a fit as a row of icons; offline ones are dimmed.
 */
@Composable
fun UtilitySummaryFit(counts: Map<Utility, UtilityCounts>, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxsmall)) {
        for ((utility, utilityCounts) in counts) {
            UtilityIcons(utility, UtilitySummaryFitOnline(utilityCounts), online = true)
            UtilityIcons(utility, UtilitySummaryFitOffline(utilityCounts), online = false)
        }
    }
}

/**
 * An icon of the utility for each of [count] modules, or, from the group size the settings give,
 * one icon with the count.
 */
@Composable
private fun UtilityIcons(utility: Utility, count: Int, online: Boolean) {
    if (count == 0) return
    val grouped = count >= IxlavikContext.settings.compositionMinUtilityIconGroup
    Row(
        modifier = Modifier
            .alpha(if (online) 1f else ContentAlpha.disabled)
            .tooltip("$count ${utility.displayName}" + if (online) "" else " (offline)"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(if (grouped) 1 else count) {
            UtilityIcon(utility)
        }
        if (grouped)
            Text("×$count", style = IxlavikTheme.textStyles.caption)
    }
}

@Composable
private fun UtilityIcon(utility: Utility) {
    Image(painterResource(utility.icon), utility.displayName, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
}

/**
 * The utilities of a composition, a line each: its icon, name and counts.
 */
@Composable
fun UtilitySummaryLines(counts: Map<Utility, UtilityCounts>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
        for ((utility, utilityCounts) in counts) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
            ) {
                UtilityIcon(utility)
                val offline = UtilitySummaryLinesOffline(utilityCounts)
                Text(
                    "${UtilitySummaryLinesOnline(utilityCounts)} ${utility.displayName}" +
                        if (offline > 0) " (+$offline offline)" else ""
                )
            }
        }
    }
}
