/*
 * Shows the analytics consent choice as two radio buttons that write AnalyticsConsent.Yes or No
 * into the shared analytics settings, with explanatory text beneath. The text is chosen from the
 * current consent value, so Undecided, which neither button selects, gets its own wording.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.AnalyticsConsent
import ixlavik.CollectedInformationDescription
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.RadioButtonWithText

@Composable
fun AnalyticsConsentSettingsPane() {
    // The buttons and the detail text below all read this one settings object, and the buttons
    // write its consent field.
    val settings = IxlavikContext.settings.analytics
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins)
    ) {
        Text(
            "Allow analytics tracking of your use of Ixlavik?",
            style = IxlavikTheme.textStyles.mediumHeading
        )

        // Max intrinsic width plus fillMaxWidth on each button makes both buttons as wide as the
        // wider one.
        Column (modifier = Modifier.width(IntrinsicSize.Max)) {
            RadioButtonWithText(
                "Consent",
                settings.consent == AnalyticsConsent.Yes,
                { settings.consent = AnalyticsConsent.Yes },
                modifier = Modifier.fillMaxWidth()
            )

            RadioButtonWithText(
                "Decline",
                settings.consent == AnalyticsConsent.No,
                { settings.consent = AnalyticsConsent.No },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Texts inside that set no style of their own get the detailed style.
        ProvideTextStyle(IxlavikTheme.textStyles.detailedText()) {
            when (settings.consent) {
                AnalyticsConsent.Yes -> CollectedInformationDescription()
                AnalyticsConsent.No -> Text("No information, other than your declining, is collected.")
                // Undecided shows an invitation, then the same description a consenting user sees.
                AnalyticsConsent.Undecided -> {
                    Text("If you consent, anonymous usage data will be collected to help improve Ixlavik.")
                    CollectedInformationDescription()
                }
            }
        }
    }
}
