/*
 * Holds composable lambdas for the booster part of the fit editor, kept as object values so each
 * lambda is created once and reused. The suggestion row lays out an icon, a name that takes the
 * spare width, the slot name and, when enabled in the settings, a price column. The rest are the
 * enable-all, disable-all and check icons, and the content of an empty booster grid row. The row's
 * String argument is ignored.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import compose.utils.HSpacer
import compose.widgets.GridScope
import eve.data.types.BoosterType
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

internal object ComposableSingletons_Boosters_desktop {
  /**
   * Row content for a booster suggested in the item selector; the price is only shown when enabled in the settings.
   */
  val boosterItemRow: @Composable RowScope.(BoosterType, String) -> Unit = { boosterType: BoosterType, _: String ->
      DefaultSuggestedEveItemTypeIcon(boosterType)
      Text(
        boosterType.name,
        modifier = Modifier.weight(1f)
      )
      HSpacer(IxlavikTheme.spacing.medium)
      Text(boosterType.slotName())
      if (IxlavikContext.settings.prices.showInFitEditorSuggestedItems) {
        // The spacer sits inside the condition, so no gap is left at the row's end when prices are
        // hidden.
        HSpacer(IxlavikTheme.spacing.medium)
        // A fixed width with end alignment keeps prices lined up as a right-aligned column across
        // all suggested rows.
        ItemPrice(
          boosterType,
          textAlign = TextAlign.End,
          modifier = Modifier.width(IxlavikTheme.sizes.fitEditorSuggestedItemsPriceWidth)
        )
      }
    }

  val enableAllIcon: @Composable () -> Unit = @Composable {
    ixlavik.ui.Icons.EnableAll()
  }

  val disableAllIcon: @Composable () -> Unit = @Composable {
    ixlavik.ui.Icons.DisableAll()
  }

  /**
   * A null contentDescription leaves the check mark without a spoken label.
   */
  val checkIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.style.Check,
      contentDescription = null
    )
  }

  /**
   * Only text is passed here, while the drone row also passes an icon.
   */
  val emptyBoosterSlotRow: @Composable GridScope.GridRowScope.() -> Unit = {
    EmptyRowContent(emptyText = "Empty booster slot")
  }
}
