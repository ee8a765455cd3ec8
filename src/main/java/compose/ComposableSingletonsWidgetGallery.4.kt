package compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Cached composable lambdas for the "Page 1" and "Page 2" samples of WidgetGallery.kt:
// a single-line tab label and a page body centered in its box.
object `ComposableSingletons$WidgetGalleryKt` {
  /**
   * Tab label for "Page 1"; maxLines = 1 keeps it on a single line.
   */
  private var `lambda$1551114065`: @Composable (Boolean) -> Unit =
    {
      Text("Page 1", maxLines = 1, style = localTextStyle())
    }

  /**
   * Modifier.align exists only in BoxScope, so this body must run as box content.
   */
  private var `lambda$1371075463`: @Composable BoxScope.() -> Unit =
    {
      Text("Page 1", modifier = Modifier.align(Alignment.Center), style = localTextStyle())
    }

  /**
   * Same label and body pair as above, for "Page 2".
   */
  private var `lambda$-351630982`: @Composable (Boolean) -> Unit =
    {
      Text("Page 2", maxLines = 1, style = localTextStyle())
    }

  private var `lambda$-1570035664`: @Composable BoxScope.() -> Unit =
    {
      Text("Page 2", modifier = Modifier.align(Alignment.Center), style = localTextStyle())
    }
}
