/*
 * Keeps the up and down arrow lambdas for a spinner. Each draws SpinnerArrow with the matching
 * keyboard arrow icon from Icons.style.
 */
package ixlavik.ui.widgets

import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.runtime.Composable

import ixlavik.ui.Icons

@Suppress("unused", "MagicNumber")
internal object ComposableSingletonsSpinner {
  internal val upArrow: @Composable () -> Unit = { 
    SpinnerArrow(Icons.style.KeyboardArrowUp)
  }
  internal val downArrow: @Composable () -> Unit = { 
    SpinnerArrow(Icons.style.KeyboardArrowDown)
  }
}
