package ixlavik.ui

import androidx.compose.runtime.staticCompositionLocalOf
import ixlavik.fits.FitHandle

/**
 * Opens fits from the window it is provided in: in the window itself, when it can show a fit, or
 * in a secondary fit window.
 */
interface FitOpener {
    val canOpenFitsInCurrentWindow: Boolean

    fun openFitInCurrentWindow(fitHandle: FitHandle)

    fun openFitInSecondaryWindow(fitHandle: FitHandle)
}

val LocalFitOpener = staticCompositionLocalOf<FitOpener> { error("No FitOpener provided") }
