package eve.esi.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/** 200 ok object */
@Serializable
data class GetCharactersCharacterIdFwStatsOk(
    val kills: GetCharactersCharacterIdFwStatsKills,
    @SerialName("victory_points") val victoryPoints: GetCharactersCharacterIdFwStatsVictoryPoints,
    @SerialName("current_rank") val currentRank: Int? = null,
    @Contextual @SerialName("enlisted_on") val enlistedOn: Instant? = null,
    @SerialName("faction_id") val factionId: Int? = null,
    @SerialName("highest_rank") val highestRank: Int? = null,
)

/** Kill counts of the character's faction warfare. */
@Serializable
data class GetCharactersCharacterIdFwStatsKills(
    @SerialName("last_week") val lastWeek: Int,
    val total: Int,
    val yesterday: Int,
)

/** Victory points of the character's faction warfare. */
@Serializable
data class GetCharactersCharacterIdFwStatsVictoryPoints(
    @SerialName("last_week") val lastWeek: Int,
    val total: Int,
    val yesterday: Int,
)
