package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/**
 * After a short delay, shows the "retrieving remote info" dialog via [showRetrievingRemoteInfoDialog]
 * and keeps it shown until [cancelRetrievingRemoteInfoChannel] receives a value.
 */
private class ShowRetrievingRemoteInfoDialogJob(
    private val cancelRetrievingRemoteInfoChannel: Channel<Unit>,
    private val showRetrievingRemoteInfoDialog: MutableState<Boolean>,
) {
    /**
     * If the coroutine is cancelled during the delay, the dialog is never shown.
     */
    suspend fun show() {
        // Wait briefly before showing the dialog
        delay(200.milliseconds)

        showRetrievingRemoteInfoDialog.value = true
        try {
            cancelRetrievingRemoteInfoChannel.receive()
        } finally {
            // Also runs on coroutine cancellation, so the dialog never stays shown.
            showRetrievingRemoteInfoDialog.value = false
        }
    }
}
