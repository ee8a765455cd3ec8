package ixlavik.ui.graphs

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import eve.data.asScanResolution
import eve.data.asSignatureRadius
import eve.data.millisAsTimeSec
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.lockTime

/**
 * Something that locks targets, with its [scanResolution]: a fit, or a virtual fit.
 */
interface Locker : GraphSource {
    val scanResolution: Double
}

/**
 * A fit with the scan resolution the user sets ([scanResolutionState]).
 */
private class VirtualLocker(private val scanResolutionState: MutableState<Double>) : Locker {
    override val name = "Virtual fit"
    override val color = Color.Gray
    override val scanResolution: Double
        get() = scanResolutionState.value
}

/**
 * The info cell of a locker's row: its scan resolution, which the user sets for the virtual fit.
 */
@Composable
fun LockerRowInfoCells(rowScope: GridScope.GridRowScope, locker: Locker, firstInfoColumnIndex: Int) = with(rowScope) {
    cell(firstInfoColumnIndex) {
        if (locker is VirtualLocker)
            NumberField("Scan resolution (mm)", IxlavikContext.settings.graphs.virtualFitScanResolution) { it > 0 }
        else
            Text(locker.scanResolution.asScanResolution())
    }
}

/**
 * The graph of the time the fits (and a virtual fit) take to lock a target, by the target's signature radius.
 */
@Composable
fun LockTimeGraphPane(initialFitHandle: FitHandle?) {
    val handles = rememberGraphFits(listOfNotNull(initialFitHandle))
    val fits = graphFits(handles)
    val virtualLocker = VirtualLocker(IxlavikContext.settings.graphs.virtualFitScanResolution)
    val lockers = listOf(virtualLocker) + fits
    GraphPane(
        sources = {
            GraphSourcesList(
                fits,
                handles,
                otherSources = listOf(virtualLocker),
                infoColumnWidths = listOf(200.dp),
                infoHeader = scanResolutionLabel,
                rowInfoCells = { source, firstInfoColumnIndex -> lockerRowInfoCells(this, source, firstInfoColumnIndex) },
            )
        }
    ) { modifier ->
        val maxLockTime = lockers.maxOf { lockTime(it.scanResolution, 25.0) }
        BasicGraph(
            modifier,
            10.0..1000.0,
            0.0..maxLockTime * 1.1,
            { it.asSignatureRadius() },
            { (it * 1000).millisAsTimeSec() },
            lockers.map { locker -> sourceLine(locker) { lockTime(locker.scanResolution, it) } }
        )
    }
}
