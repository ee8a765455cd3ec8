/*
 * Holds the victory_points block, which has the same three period lists as the kills block, each
 * with its own entry type.
 */
package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The lists have no defaults, so a missing key fails decoding, while an empty array gives an empty
 * list.
 */
@Serializable
data class GetFwLeaderboardsCorporationsVictoryPoints(
    @SerialName("active_total")
    val activeTotal: List<GetFwLeaderboardsCorporationsActiveTotalActiveTotal1>,
    @SerialName("last_week")
    val lastWeek: List<GetFwLeaderboardsCorporationsLastWeekLastWeek1>,
    val yesterday: List<GetFwLeaderboardsCorporationsYesterdayYesterday1>
)

/**
 * Its fields match the kills entry types one for one, but it is a separate class, so neither can
 * stand in for the other.
 */
@Serializable
data class GetFwLeaderboardsCorporationsActiveTotalActiveTotal1(
    @SerialName("corporation_id") val corporationId: Int? = null,
    val amount: Int? = null
)

@Serializable
data class GetFwLeaderboardsCorporationsLastWeekLastWeek1(
    @SerialName("corporation_id") val corporationId: Int? = null,
    val amount: Int? = null
)

/**
 * A missing amount gives null, not zero.
 */
@Serializable
data class GetFwLeaderboardsCorporationsYesterdayYesterday1(
    @SerialName("corporation_id") val corporationId: Int? = null,
    val amount: Int? = null
)
