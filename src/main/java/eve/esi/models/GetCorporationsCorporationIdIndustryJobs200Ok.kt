package eve.esi.models

import kotlin.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @param activityId activity_id integer
 * @param blueprintId blueprint_id integer
 * @param blueprintLocationId blueprint_location_id integer
 * @param blueprintTypeId blueprint_type_id integer
 * @param duration duration integer
 * @param endDate end_date string
 * @param facilityId facility_id integer
 * @param installerId installer_id integer
 * @param jobId job_id integer
 * @param locationId location_id integer
 * @param outputLocationId output_location_id integer
 * @param runs runs integer
 * @param startDate start_date string
 * @param status status string
 * @param completedCharacterId completed_character_id integer
 * @param completedDate completed_date string
 * @param cost cost number
 * @param licensedRuns licensed_runs integer
 * @param pauseDate pause_date string
 * @param probability probability number
 * @param productTypeId product_type_id integer
 * @param successfulRuns successful_runs integer
 */

@Serializable
data class GetCorporationsCorporationIdIndustryJobs200Ok (

    @SerialName("activity_id")
    @Required
    val activityId: Int,

    @SerialName("blueprint_id")
    @Required
    val blueprintId: Long,

    @SerialName("blueprint_location_id")
    @Required
    val blueprintLocationId: Long,

    @SerialName("blueprint_type_id")
    @Required
    val blueprintTypeId: Int,

    @SerialName("duration")
    @Required
    val duration: Int,

    @Contextual
    @SerialName("end_date")
    @Required
    val endDate: Instant,

    @SerialName("facility_id")
    @Required
    val facilityId: Long,

    @SerialName("installer_id")
    @Required
    val installerId: Int,

    @SerialName("job_id")
    @Required
    val jobId: Int,

    @SerialName("location_id")
    @Required
    val locationId: Long,

    @SerialName("output_location_id")
    @Required
    val outputLocationId: Long,

    @SerialName("runs")
    @Required
    val runs: Int,

    @Contextual
    @SerialName("start_date")
    @Required
    val startDate: Instant,

    /**
     * status string
     *
     * Values: active,cancelled,delivered,paused,ready,reverted
     */
    @SerialName("status")
    @Required
    val status: Status,

    @SerialName("completed_character_id")
    val completedCharacterId: Int? = null,

    @Contextual
    @SerialName("completed_date")
    val completedDate: Instant? = null,

    @SerialName("cost")
    val cost: Double? = null,

    @SerialName("licensed_runs")
    val licensedRuns: Int? = null,

    @Contextual
    @SerialName("pause_date")
    val pauseDate: Instant? = null,

    @SerialName("probability")
    val probability: Float? = null,

    @SerialName("product_type_id")
    val productTypeId: Int? = null,

    @SerialName("successful_runs")
    val successfulRuns: Int? = null

    ) {

    /**
     * status string
     *
     * Values: active,cancelled,delivered,paused,ready,reverted
     */
    @Serializable
    enum class Status(val value: String) {

    @SerialName("active") active("active"),
    @SerialName("cancelled") cancelled("cancelled"),
    @SerialName("delivered") delivered("delivered"),
    @SerialName("paused") paused("paused"),
    @SerialName("ready") ready("ready"),
    /**
     * With default Json settings, a status string other than these six makes decoding of the whole
     * job fail, because status is required, non-null and has no default to fall back on. Accepting
     * another server value therefore needs a new constant here.
     */
    @SerialName("reverted") reverted("reverted");
    }
}
