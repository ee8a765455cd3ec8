/*
 * Supplies one default search icon lambda. It draws Icons.Search with the string "Search", a
 * largeish start padding and an xxsmall end padding taken from IxlavikTheme spacing.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

@Suppress("unused")
internal object ComposableSingletonsSearchField {
  /** Default search icon. */
  internal val searchIcon: @Composable () -> Unit =
      {
        Icons.Search(
            Modifier.padding(start = IxlavikTheme.spacing.largeish, end = IxlavikTheme.spacing.xxsmall),
            "Search"
        )
      }
}
