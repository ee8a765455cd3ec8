/*
 * Decodes a JSON object whose kills and victory_points keys each hold three lists of
 * corporation_id and amount entries, using kotlinx.serialization with snake_case keys mapped to
 * camelCase properties.
 */
package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both properties are required and have no defaults, so decoding fails if either key is missing.
 */
@Serializable
data class GetFwLeaderboardsCorporationsOk(
    val kills: GetFwLeaderboardsCorporationsKills,
    @SerialName("victory_points")
    val victoryPoints: GetFwLeaderboardsCorporationsVictoryPoints
)

/**
 * The corporations with the most kills, by period.
 */
@Serializable
data class GetFwLeaderboardsCorporationsKills(
    @SerialName("active_total")
    val activeTotal: List<GetFwLeaderboardsCorporationsActiveTotalActiveTotal>,
    @SerialName("last_week")
    val lastWeek: List<GetFwLeaderboardsCorporationsLastWeekLastWeek>,
    val yesterday: List<GetFwLeaderboardsCorporationsYesterdayYesterday>
)

/**
 * Both fields default to null, so an entry that lacks corporation_id or amount still decodes.
 */
@Serializable
data class GetFwLeaderboardsCorporationsActiveTotalActiveTotal(
    @SerialName("corporation_id") val corporationId: Int? = null,
    val amount: Int? = null
)

/**
 * It has the same shape as the active_total entry, but as a separate class the lists can't be
 * swapped at the type level.
 */
@Serializable
data class GetFwLeaderboardsCorporationsLastWeekLastWeek(
    @SerialName("corporation_id") val corporationId: Int? = null,
    val amount: Int? = null
)

@Serializable
data class GetFwLeaderboardsCorporationsYesterdayYesterday(
    @SerialName("corporation_id") val corporationId: Int? = null,
    val amount: Int? = null
)
