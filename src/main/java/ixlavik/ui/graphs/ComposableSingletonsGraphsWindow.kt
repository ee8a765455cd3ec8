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

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-891379003`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        DamageGraphPane(fitHandle)
    }

    /**
     * Like the other panes in this object, it is held in one shared instance, so each use passes
     * the same lambda object and only the fit handle varies.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-100705546`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        RemoteRepairsGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-2055241029`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        EnergyNeutralizationGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-1747464059`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        EcmEffectivenessGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$1139463648`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        WebificationGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-2033098589`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        TargetingRangeDampeningGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$74866246`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        ScanResolutionDampeningGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-482142090`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        TurretRangeDisruptionGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-1298618816`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        MissileRangeDisruptionGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$1831481547`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        TargetPaintingGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$1674211128`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        CapacitorLevelGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-1350773501`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        CapacitorRegenerationGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$686808042`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        ShieldRegenerationGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-219433763`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        SpeedGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$645571538`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        DistanceTravelledGraphPane(fitHandle)
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-271794962`: @Composable (FitHandle?) -> Unit = @Composable { fitHandle: FitHandle? ->
        LockTimeGraphPane(fitHandle)
    }

    /**
     * The fit handle is ignored because GenericEffectGraphPane takes no arguments, so every fit
     * gets the same pane.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-1511805474`: @Composable (FitHandle?) -> Unit = @Composable { _: FitHandle? ->
        GenericEffectGraphPane()
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-2001049080`: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit =
        @Composable fun GridScope.GridRowScope.(graphSource: GraphSource, index: Int) {
        }

    /**
     * The label is ExtraLight to set it apart from the fit rows. With one line and an ellipsis it
     * never wraps, and a narrow cell cuts it to something like "Add f…".
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-1583757632`: @Composable GridScope.GridCellScope.() -> Unit =
        @Composable fun GridScope.GridCellScope.() {
            Text(
                text = "Add fit",
                modifier = Modifier,
                style = LocalTextStyle.current.copy(fontWeight = FontWeight.ExtraLight),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$1738187907`: @Composable RowScope.(FitHandle, String) -> Unit =
        @Composable fun RowScope.(fitHandle: FitHandle, text: String) {
            // The spacing separates the icon from the name, and vertical centering lines up the
            // small icon with the single text line.
            Row(
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The ship type is looked up again on every recomposition of this row, so a change
                // to the fit's ship type shows up here.
                val type = IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
                Icons.EveItemType(type, modifier = Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
                // The name and short type name are joined on one line. For example, a fit named
                // "Brawler" whose ship type's short name is "Frig" shows as "Brawler (Frig)". Long
                // names are cut with an ellipsis rather than wrapped.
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
