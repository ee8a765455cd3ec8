package ixlavik.ui.tournaments

import androidx.compose.ui.awt.ComposeWindow
import kotlinx.coroutines.awaitCancellation
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowInfo
import ixlavik.tournaments.TournamentDescriptor

/**
 * The state of the tournament window: closed, or open on the compositions of a tournament.
 */
sealed interface TournamentWindowState {
    data object Closed : TournamentWindowState

    class Open(
        val tournamentDescriptor: TournamentDescriptor,
        val windowSettings: IxlavikSettings.TournamentWindowSettings,
    ) : IxlavikWindowInfo(), TournamentWindowState
}

/**
 * Records [window] as the window of [state] while it is shown, so that it can be brought to the
 * front.
 */
suspend fun watchTournamentWindowState(state: TournamentWindowState.Open, window: ComposeWindow) {
    state.window = window
    try {
        awaitCancellation()
    } finally {
        state.window = null
    }
}
