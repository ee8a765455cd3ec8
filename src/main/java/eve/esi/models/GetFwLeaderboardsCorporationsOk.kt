package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so a missing key fails decoding.
 */
@Serializable
data class GetFwLeaderboardsCorporationsOk(
    val kills: GetFwLeaderboardsCorporationsKills,
    @SerialName("victory_points")
    val victoryPoints: GetFwLeaderboardsCorporationsVictoryPoints
)
