/*
 * Serializable three-state analytics consent, stored under the names yes, no and undecided.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AnalyticsConsent {
    @SerialName("yes") Yes,
    @SerialName("no") No,
    @SerialName("undecided") Undecided,
}
