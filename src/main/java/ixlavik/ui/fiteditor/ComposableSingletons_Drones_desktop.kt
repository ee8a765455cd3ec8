/*
 * Provides the drone slot icon and an empty drone grid row that shows that same icon beside its
 * placeholder text.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope

internal object ComposableSingletons_Drones_desktop {
  val droneSlotIcon: @Composable () -> Unit = @Composable {
    ixlavik.ui.Icons.DroneSlot()
  }

  val emptyDroneSlotRow: @Composable GridScope.GridRowScope.() -> Unit = {
    EmptyRowContent(
      icon = droneSlotIcon,
      emptyText = "Empty drone slot"
    )
  }
}
