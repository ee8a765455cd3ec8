package ixlavik.ui.tournaments

import androidx.compose.ui.awt.ComposeWindow
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowInfo
import ixlavik.tournaments.TournamentDescriptor

/**
 * The state of the tournament window: closed, or open on a tournament, with the settings that keep
 * its bounds and, once shown, its AWT window.
 */
sealed interface TournamentWindowState {
    data object Closed : TournamentWindowState

    class Open(
        val tournamentDescriptor: TournamentDescriptor,
        val windowSettings: IxlavikSettings.TournamentWindowSettings,
    ) : IxlavikWindowInfo(), TournamentWindowState
}

/**
 * Records the [window] shown for [state], and the tournament it shows in the window's settings.
 */
internal fun watchTournamentWindowState(state: TournamentWindowState.Open, window: ComposeWindow) {
    state.window = window
    state.windowSettings.setTournamentDescriptor(state.tournamentDescriptor)
}
