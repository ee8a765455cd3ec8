package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.utils.tooltip
import eve.data.EveItemType
import ixlavik.fitting.Fit
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import kotlinx.coroutines.channels.Channel

/**
 * What other parts of a window ask of the fit editor.
 */
sealed interface FitEditorInteraction {

    /**
     * Select the incoming damage section.
     */
    data object FocusIncomingDamage : FitEditorInteraction
}

/**
 * Passes [FitEditorInteraction]s to the fit editor it's given to.
 */
class FitEditorInteractionSource {

    internal val interactions = Channel<FitEditorInteraction>(Channel.CONFLATED)

    fun trySend(interaction: FitEditorInteraction) = interactions.trySend(interaction)
}

/**
 * The editor of [fit]'s ship, modules, drones, implants, boosters, cargo, remote effects and
 * environments; [interactionSource] passes it the requests of other parts of the window.
 */
@Composable
fun FitEditor(fit: Fit, modifier: Modifier = Modifier, interactionSource: FitEditorInteractionSource? = null) {
    Text(fit.ship.type.name, modifier)
}

/**
 * An icon whose tooltip lists key shortcuts ([tooltipContent]).
 */
@Composable
fun KeyShortcutsIcon(modifier: Modifier = Modifier, tooltipContent: @Composable () -> Unit) {
    Icon(Icons.style.Keyboard, "Key shortcuts", modifier.tooltip(content = tooltipContent))
}

/**
 * The container of an icon in a suggested item's row.
 */
@Composable
fun DefaultSuggestedIconContainer(content: @Composable () -> Unit) {
    Box(Modifier.padding(end = IxlavikTheme.spacing.small).size(IxlavikTheme.sizes.eveTypeIconSmall)) {
        content()
    }
}

/**
 * The icon of an item type suggested in a selector row.
 */
@Composable
fun DefaultSuggestedEveItemTypeIcon(type: EveItemType) = DefaultSuggestedIconContainer {
    Icons.EveItemType(type, Modifier.fillMaxSize())
}
