/*
 * Holds the composable lambdas the graphs window uses, each stored once in a field of this object
 * so callers get the same lambda instance on every recomposition. Most of them are pane lambdas:
 * each takes an optional FitHandle and hands it to one pane composable. The rest draw grid pieces:
 * an empty row-info slot, an "Add fit" placeholder cell and a fit label. The fit label reads ship
 * data from IxlavikContext.eveData and sizes from IxlavikTheme while it composes.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.GridScope

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.shortName

/**
 * Composable lambdas used by the graphs window, each created once.
 */
object ComposableSingletonsGraphsWindow {

    /**
     * Each pane lambda passes the possibly null handle on unchanged and does no check of its own,
     * so how a missing fit is shown is up to the pane composable it calls.
     */
    internal val damageGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        DamageGraphPane(fitHandle)
    }

    internal val remoteRepairsGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        RemoteRepairsGraphPane(fitHandle)
    }

    internal val energyNeutralizationGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        EnergyNeutralizationGraphPane(fitHandle)
    }

    internal val ecmEffectivenessGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        EcmEffectivenessGraphPane(fitHandle)
    }

    internal val webificationGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        WebificationGraphPane(fitHandle)
    }

    internal val targetingRangeDampeningGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        TargetingRangeDampeningGraphPane(fitHandle)
    }

    internal val scanResolutionDampeningGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        ScanResolutionDampeningGraphPane(fitHandle)
    }

    internal val turretRangeDisruptionGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        TurretRangeDisruptionGraphPane(fitHandle)
    }

    internal val missileRangeDisruptionGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        MissileRangeDisruptionGraphPane(fitHandle)
    }

    internal val targetPaintingGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        TargetPaintingGraphPane(fitHandle)
    }

    internal val capacitorLevelGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        CapacitorLevelGraphPane(fitHandle)
    }

    internal val capacitorRegenerationGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        CapacitorRegenerationGraphPane(fitHandle)
    }

    internal val shieldRegenerationGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        ShieldRegenerationGraphPane(fitHandle)
    }

    internal val speedGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        SpeedGraphPane(fitHandle)
    }

    internal val distanceTravelledGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        DistanceTravelledGraphPane(fitHandle)
    }

    internal val lockTimeGraphPane: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        LockTimeGraphPane(fitHandle)
    }

    /**
     * Unlike the other panes, this one discards the handle, so GenericEffectGraphPane is drawn the
     * same way whatever fit is passed in.
     */
    internal val genericEffectGraphPane: @Composable (FitHandle?) -> Unit = @Composable { _: FitHandle? ->
        GenericEffectGraphPane()
    }

    /**
     * Takes the graph source and its row index to fit the row-info slot's signature, but emits
     * nothing, so rows given this lambda get no extra info cells.
     */
    internal val noRowInfoCells: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit =
        @Composable fun GridScope.GridRowScope.(graphSource: GraphSource, index: Int) {
        }

    internal val addFitPlaceholder: @Composable GridScope.GridCellScope.() -> Unit =
        @Composable fun GridScope.GridCellScope.() {
            // The style is copied from the current LocalTextStyle with only the weight changed to
            // ExtraLight. The placeholder keeps the surrounding size and colour but looks fainter
            // than real fit labels, and it stays on one line with an ellipsis.
            Text(
                text = "Add fit",
                modifier = Modifier,
                style = LocalTextStyle.current.copy(fontWeight = FontWeight.ExtraLight),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

    internal val fitLabel: @Composable RowScope.(FitHandle, String) -> Unit =
        @Composable fun RowScope.(fitHandle: FitHandle, text: String) {
            // The Row centres its children vertically so the icon and the name line up. The
            // theme's small spacing separates the icon from the text.
            Row(
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The ship type is looked up by shipTypeId on each composition, and that one
                // lookup feeds both the icon and the short name in brackets.
                val type = IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
                Icons.EveItemType(type, modifier = Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
                // The label joins the fit's name with the type's short name. A fit named "A" on a
                // type whose shortName() returns "B" reads "A (B)", cut to one line with an
                // ellipsis when space runs out.
                Text(
                    text = "${fitHandle.name} (${type.shortName()})",
                    modifier = Modifier,
                    style = LocalTextStyle.current,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
}
