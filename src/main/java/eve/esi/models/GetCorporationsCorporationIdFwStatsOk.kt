/*
 * Holds a corporation's faction warfare statistics for kotlinx.serialization, with kill and
 * victory point counters each split into yesterday, last week and total; @SerialName maps
 * snake_case JSON keys.
 */
package eve.esi.models

import kotlin.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetCorporationsCorporationIdFwStatsOk(
    val kills: GetCorporationsCorporationIdFwStatsKills,
    @SerialName("victory_points")
    val victoryPoints: GetCorporationsCorporationIdFwStatsVictoryPoints,
    @Contextual @SerialName("enlisted_on")
    val enlistedOn: Instant? = null,
    @SerialName("faction_id")
    val factionId: Int? = null,
    val pilots: Int? = null,
)

/** Kill counts of the corporation's faction warfare. */
@Serializable
data class GetCorporationsCorporationIdFwStatsKills(
    @SerialName("last_week")
    val lastWeek: Int,
    val total: Int,
    val yesterday: Int,
)

/** Victory points of the corporation's faction warfare. */
@Serializable
data class GetCorporationsCorporationIdFwStatsVictoryPoints(
    @SerialName("last_week")
    val lastWeek: Int,
    val total: Int,
    val yesterday: Int,
)
