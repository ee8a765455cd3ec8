/*
 * Provides two shared lambdas for item selection fields. One chooses between a no-matches message
 * and a caller-supplied dropdown. The other lays out an item type's small icon, an extra-small gap
 * and a one-line name inside a row.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.utils.HSpacer

import eve.data.EveItemType

import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.NoMatches

internal object ComposableSingletonsItemSelectionFields {
  /** Shows [dropdownMenu] if there are any matches, "no matches" message otherwise. */
  internal val dropdownMenuOrNoMatches: @Composable (List<*>?, @Composable (Modifier) -> Unit) -> Unit =
      { matches, dropdownMenu ->
        if (matches?.isEmpty() == true) {
          // Only a non-null, empty list lands here. A null list takes the dropdown branch, because
          // null?.isEmpty() yields null, not true.
          NoMatches()
        } else {
          // The dropdown gets a modifier that caps its height at 250 dp. Both non-empty lists and
          // null reach this branch.
          dropdownMenu(Modifier.heightIn(max = 250.dp))
        }
      }

  /** Displays the small icon of [itemType] followed by [text] in a single line. */
  internal val itemTypeIconAndName: @Composable RowScope.(EveItemType, String) -> Unit =
      { itemType, text ->
        Icons.EveItemType(
            itemType = itemType,
            modifier = Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)
        )
        HSpacer(IxlavikTheme.spacing.xsmall)
        Text(text = text, maxLines = 1, minLines = 1, overflow = TextOverflow.Ellipsis, style = LocalTextStyle.current)
      }
}
