package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The state of the program's start; [status] is snapshot state.
 */
class AppState(initialStatus: Status) {

    var status: Status by mutableStateOf(initialStatus)

    sealed class Status {
        class Initializing(val message: String) : Status()
        data object WarmingUp : Status()
        data object Initialized : Status()
        class Failed(val message: String) : Status()
    }
}
