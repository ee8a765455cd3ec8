package ixlavik.ui.widgets

import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.runtime.Composable

import ixlavik.ui.Icons

@Suppress("ObjectPropertyName", "unused", "MagicNumber")
internal object ComposableSingletonsSpinner {
  /**
   * Up arrow; the next lambda is identical except it uses the down arrow.
   */
  internal val `lambda$193235300`: @Composable () -> Unit = { 
    SpinnerArrow(Icons.style.KeyboardArrowUp)
  }
  internal val `lambda$-1984173461`: @Composable () -> Unit = { 
    SpinnerArrow(Icons.style.KeyboardArrowDown)
  }
}
