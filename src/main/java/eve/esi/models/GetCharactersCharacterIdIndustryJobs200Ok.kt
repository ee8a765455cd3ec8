package eve.esi.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * 200 ok object
 *
 * @param activityId - ID of the industry activity of the job
 * @param blueprintId - ID of the blueprint that the job is running on
 * @param blueprintLocationId - ID of the location of the blueprint when installing the job
 * @param blueprintTypeId - ID representing the type of blueprint that the job is running on
 * @param cost - The number of ISK paid for this industry job
 * @param duration - Number of seconds until the job concludes
 * @param endDate - The calculated end date of the job
 * @param facilityId - The ID of the facility where this job is running
 * @param installerId - The character ID of the character that installed this job
 * @param jobId - A unique ID representing this job
 * @param licensedRuns - The number of runs for which this job was configured
 * @param outputLocationId - ID of the location of the blueprint once the job completes
 * @param pauseDate - The date that the job was paused
 * @param probability - Chance of success for invention
 * @param productTypeId - The type ID of the item created by this industry job
 * @param runs - Number of times the job's activity is to be performed
 * @param startDate - The calculated start date of the job
 * @param stationId - The station ID where this job will be completed or has been completed
 * @param status - The current state of the job
 */
@Serializable
data class GetCharactersCharacterIdIndustryJobs200Ok(
    @SerialName(value = "activity_id")
    val activityId: Int,
    @SerialName(value = "blueprint_id")
    val blueprintId: Long,
    @SerialName(value = "blueprint_location_id")
    val blueprintLocationId: Long,
    @SerialName(value = "blueprint_type_id")
    val blueprintTypeId: Int,
    @SerialName(value = "duration")
    val duration: Int,
    @SerialName(value = "end_date")
    @Contextual val endDate: Instant,
    @SerialName(value = "facility_id")
    val facilityId: Long,
    @SerialName(value = "installer_id")
    val installerId: Int,
    @SerialName(value = "job_id")
    val jobId: Int,
    @SerialName(value = "output_location_id")
    val outputLocationId: Long,
    @SerialName(value = "runs")
    val runs: Int,
    @SerialName(value = "start_date")
    @Contextual val startDate: Instant,
    @SerialName(value = "station_id")
    val stationId: Long,
    @SerialName(value = "status")
    val status: Status,
    @SerialName(value = "completed_character_id")
    val completedCharacterId: Int? = null,
    @SerialName(value = "completed_date")
    @Contextual val completedDate: Instant? = null,
    @SerialName(value = "cost")
    val cost: Double? = null,
    @SerialName(value = "licensed_runs")
    val licensedRuns: Int? = null,
    @SerialName(value = "pause_date")
    @Contextual val pauseDate: Instant? = null,
    @SerialName(value = "probability")
    val probability: Float? = null,
    @SerialName(value = "product_type_id")
    val productTypeId: Int? = null,
    @SerialName(value = "successful_runs")
    val successfulRuns: Int? = null,
) {

    /**
     * Values: active,cancelled,delivered,paused,ready,reverted
     */
    @Serializable
    enum class Status(val value: String) {
        @SerialName(value = "active") active("active"),
        @SerialName(value = "cancelled") cancelled("cancelled"),
        @SerialName(value = "delivered") delivered("delivered"),
        @SerialName(value = "paused") paused("paused"),
        @SerialName(value = "ready") ready("ready"),
        @SerialName(value = "reverted") reverted("reverted");
    }
}
