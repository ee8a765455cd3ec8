/*
 * Decides at startup which single prompt, if any, to show: an analytics consent request, an offer
 * to deactivate a tournament that is active but not current, or a notice of a newer release. Each
 * dialog is composed only while its own remembered state is set, and each dialog's onDismiss
 * clears that state. One delayed effect checks the three conditions in that priority order. It
 * sets the state for the first condition that holds, brings the window to front, and returns, so
 * one run opens at most one dialog.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import compose.utils.VSpacer
import compose.utils.localWindow
import compose.widgets.SingleLineText
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds
import ixlavik.AnalyticsConsent
import ixlavik.ReleaseType
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.loadLatestIxlavikReleasesAsState
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.ui.settings.SettingsPane
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.ClickableText
import ixlavik.ui.widgets.InnerDialog

@Composable
fun OnStartupDialogs() {

    // The active tournament is re-read on every recomposition. If it becomes null, this dialog
    // stops composing even though the flag stays true.
    var showDeactivateNonCurrentTournamentDialog by remember { mutableStateOf(false) }
    val activeTournament = IxlavikContext.tournaments.activeTournamentDescriptor
    if (showDeactivateNonCurrentTournamentDialog && activeTournament != null)
        DeactivateNonCurrentTournamentDialog(
            activeTournament = activeTournament,
            onDismiss = {
                showDeactivateNonCurrentTournamentDialog = false
            }
        )

    // Null means no release dialog; a value names the release type to describe. A delegated var
    // cannot be smart-cast, so the value is re-read with !! after the null check.
    var newIxlavikReleaseDialogUpgradeReleaseType by remember { mutableStateOf<ReleaseType?>(null) }
    if (newIxlavikReleaseDialogUpgradeReleaseType != null)
        NewIxlavikReleaseDialog(
            upgradeReleaseType = newIxlavikReleaseDialogUpgradeReleaseType!!,
            onDismiss = {
                newIxlavikReleaseDialogUpgradeReleaseType = null
            }
        )

    var showAnalyticsConsentDialog by remember { mutableStateOf(false) }
    if (showAnalyticsConsentDialog)
        AnalyticsConsentDialog(
            onDismiss = {
                showAnalyticsConsentDialog = false
            }
        )

    val settings = IxlavikContext.settings
    val window = localWindow.current
    // Keyed on Unit, so the checks run once, one second after this composable first enters
    // composition, not on later recompositions.
    LaunchedEffect(Unit) {
        delay(1.seconds)
        // Choosing Decide Later leaves consent Undecided, so the analytics check runs first again
        // the next time this effect runs, and the other two checks are skipped then.
        if (settings.analytics.consent == AnalyticsConsent.Undecided) {
            showAnalyticsConsentDialog = true
            window?.toFront()
            return@LaunchedEffect
        }
        val tournamentContext = IxlavikContext.tournaments
        // activeTournament here is the value captured at first composition, not re-read after the
        // delay.
        if (
            activeTournament != null &&
            activeTournament != tournamentContext.currentTournamentDescriptor &&
            !settings.doNotAskAboutNonCurrentButActiveTournament.value
        ) {
            showDeactivateNonCurrentTournamentDialog = true
            window?.toFront()
            return@LaunchedEffect
        }

        // Yields the release type with its version code, or null; when it is null,
        // upgradeVersionCode is null and the release prompt is skipped.
        val upgradeReleaseTypeAndVersionCode = settings.ixlavikReleases.latestUpgradeableReleaseTypeAndVersionCode()
        val upgradeVersionCode = upgradeReleaseTypeAndVersionCode?.second
        // Only offer releases newer than this build (version code 36) and not skipped by the user,
        // if the user wants to be told of them
        if (
            settings.ixlavikReleases.notifyOnNewRelease &&
            upgradeVersionCode != null &&
            upgradeVersionCode > 36 &&
            upgradeVersionCode > settings.ixlavikReleases.latestSkippedVersionCode
        ) {
            // Example: latest upgradeable code 40 with skipped code 38 passes both comparisons and
            // shows the dialog for that release type. If the user had skipped 40, then 40 > 40
            // fails and nothing is shown.
            newIxlavikReleaseDialogUpgradeReleaseType = upgradeReleaseTypeAndVersionCode.first
            window?.toFront()
            return@LaunchedEffect
        }
    }
}

@Composable
private fun AnalyticsConsentDialog(
    onDismiss: () -> Unit
) {

    // Only the analytics part of the settings is used. Consent and Decline store a decision before
    // closing the dialog, while Decide Later only closes it.
    val settings = IxlavikContext.settings.analytics

    InnerDialog(
        title = "Analytics tracking",
        confirmText = null,
        dismissText = null,
        onConfirm = null,
        onDismiss = onDismiss,
        buttons = {
            IxlavikTheme.FlatButtonWithText(
                text = "Consent",
                onClick = {
                    settings.consent = AnalyticsConsent.Yes
                    onDismiss()
                }
            )
            IxlavikTheme.FlatButtonWithText(
                text = "Decline",
                onClick = {
                    settings.consent = AnalyticsConsent.No
                    onDismiss()
                }
            )
            IxlavikTheme.FlatButtonWithText(
                text = "Decide Later",
                onClick = onDismiss
            )
        },
        content = {
            Text("Would you like to help improve Ixlavik by sending anonymous usage data?")
        }
    )
}

@Composable
private fun DeactivateNonCurrentTournamentDialog(
    activeTournament: TournamentDescriptor,
    onDismiss: () -> Unit
) {

    // Confirming clears the active tournament id; Close leaves the settings as they are.
    InnerDialog(
        confirmText = "Deactivate ${activeTournament.shortName}",
        dismissText = "Close",
        onConfirm = {
            IxlavikContext.settings.activeTournamentId = null
        },
        onDismiss = onDismiss,
        content = {
            Column {

                Text(
                    """
                       ${activeTournament.name} is over. Congratulations to ${activeTournament.winner}!
                       Would you like to stop using the rules for ${activeTournament.shortName} now?
                    """.trimIndent()
                )

                VSpacer(IxlavikTheme.spacing.larger)

                // The checkbox writes straight into the setting that the startup check reads. Once
                // ticked, later runs skip this prompt, whichever button closes the dialog.
                CheckboxedText(
                    text = "Don't ask again",
                    state = IxlavikContext.settings.doNotAskAboutNonCurrentButActiveTournament
                )

                VSpacer(IxlavikTheme.spacing.xsmall)

                Text(
                    text = "You can change the active tournament any time in Settings→Tournaments",
                    style = IxlavikTheme.textStyles.detailedText()
                )

            }
        }
    )
}

@Composable
private fun NewIxlavikReleaseDialog(
    upgradeReleaseType: ReleaseType,
    onDismiss: () -> Unit
) {

    val urlHandler = LocalUriHandler.current
    // releases is null while loading and a success-or-failure value afterwards. upgradeReleaseInfo
    // is null while loading, on failure, or when the result has no entry for the requested type.
    val releases = loadLatestIxlavikReleasesAsState().value
    val upgradeReleaseInfo = releases?.valueOrNull()?.get(upgradeReleaseType)
    val windowManager = LocalIxlavikWindowManager.current

    // The Visit and Skip buttons are enabled only when upgradeReleaseInfo is non-null, which the
    // !! in Skip relies on. Skip stores this version code as the latest skipped one, so the
    // startup comparison hides this release and any lower code.
    InnerDialog(
        title = "New Ixlavik Release Available",
        confirmText = null,
        dismissText = null,
        onConfirm = null,
        onDismiss = onDismiss,
        content = {

            when {
                // Branch order matters: loading is tested before failure, and failure before the
                // missing-entry case, so releases is non-null in every later branch.
                releases == null -> SingleLineText("Fetching latest version metadata")
                releases.isFailure -> {
                    Text(releases.failure())
                }

                upgradeReleaseInfo == null -> {
                    SingleLineText("Something is fishy...")
                    SingleLineText("No ${upgradeReleaseType.displayName} release is available yet")
                }

                else -> {
                    // Lets the user select and copy the version, date and note text.
                    SelectionContainer {
                        Column {

                            SingleLineText("Version ${upgradeReleaseInfo.versionName}")

                            SingleLineText("Released on ${upgradeReleaseInfo.displayReleaseDate}")

                            SingleLineText(upgradeReleaseInfo.releaseNote)

                            // Keeps the spacer and the settings link out of the text selection.
                            DisableSelection {
                                VSpacer(IxlavikTheme.spacing.small)
                                // Opens the settings window at its software updates pane and then
                                // closes this dialog.
                                ClickableText(
                                    text = "Change release notification settings",
                                    onClick = {
                                        windowManager.showSettingsWindow(SettingsPane.SoftwareUpdates)
                                        onDismiss()
                                    }
                                )
                            }

                        }
                    }
                }
            }
        },
        buttons = {

            IxlavikTheme.FlatButtonWithText(
                text = "Visit webpage",
                enabled = upgradeReleaseInfo != null,
                onClick = {
                    upgradeReleaseInfo?.infoUrl?.let {
                        // If the release has no infoUrl, clicking does nothing and the dialog
                        // stays open.
                        urlHandler.openUri(it)
                    }
                }
            )

            IxlavikTheme.FlatButtonWithText(
                text = "Skip this release",
                enabled = upgradeReleaseInfo != null,
                onClick = {
                    IxlavikContext.settings.ixlavikReleases.latestSkippedVersionCode =
                        upgradeReleaseInfo!!.versionCode
                    onDismiss()
                }
            )

            IxlavikTheme.FlatButtonWithText(
                text = "Remind me later",
                onClick = onDismiss
            )

        }
    )
}
