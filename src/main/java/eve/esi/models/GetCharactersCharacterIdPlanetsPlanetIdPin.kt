package eve.esi.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Pin info.
 *
 * @param latitude latitude
 * @param longitude longitude
 * @param pinId pin_id integer
 * @param typeId type_id integer
 * @param contents contents array
 * @param expiryTime expiry_time string
 * @param extractorDetails extractor_details object
 * @param factoryDetails factory_details object
 * @param installTime install_time string
 * @param lastCycleStart last_cycle_start string
 * @param schematicId schematic_id integer
 */
@Serializable
public data class GetCharactersCharacterIdPlanetsPlanetIdPin(
  @SerialName("latitude")
  public val latitude: Float,
  @SerialName("longitude")
  public val longitude: Float,
  @SerialName("pin_id")
  public val pinId: Long,
  @SerialName("type_id")
  public val typeId: Int,
  @SerialName("contents")
  public val contents: List<GetCharactersCharacterIdPlanetsPlanetIdContent>? = null,
  @Contextual
  @SerialName("expiry_time")
  public val expiryTime: Instant? = null,
  @SerialName("extractor_details")
  public val extractorDetails: GetCharactersCharacterIdPlanetsPlanetIdExtractorDetails? = null,
  @SerialName("factory_details")
  public val factoryDetails: GetCharactersCharacterIdPlanetsPlanetIdFactoryDetails? = null,
  @Contextual
  @SerialName("install_time")
  public val installTime: Instant? = null,
  @Contextual
  @SerialName("last_cycle_start")
  public val lastCycleStart: Instant? = null,
  @SerialName("schematic_id")
  public val schematicId: Int? = null,
)

/**
 * An amount of one item type in a pin.
 */
@Serializable
public data class GetCharactersCharacterIdPlanetsPlanetIdContent(
  @SerialName("amount")
  public val amount: Long,
  @SerialName("type_id")
  public val typeId: Int,
)

/**
 * The extractor of a pin.
 */
@Serializable
public data class GetCharactersCharacterIdPlanetsPlanetIdExtractorDetails(
  @SerialName("heads")
  public val heads: List<GetCharactersCharacterIdPlanetsPlanetIdHead>,
  @SerialName("cycle_time")
  public val cycleTime: Int? = null,
  @SerialName("head_radius")
  public val headRadius: Float? = null,
  @SerialName("product_type_id")
  public val productTypeId: Int? = null,
  @SerialName("qty_per_cycle")
  public val qtyPerCycle: Int? = null,
)

/**
 * An extractor head.
 */
@Serializable
public data class GetCharactersCharacterIdPlanetsPlanetIdHead(
  @SerialName("head_id")
  public val headId: Int,
  @SerialName("latitude")
  public val latitude: Float,
  @SerialName("longitude")
  public val longitude: Float,
)

/**
 * The factory of a pin.
 */
@Serializable
public data class GetCharactersCharacterIdPlanetsPlanetIdFactoryDetails(
  @SerialName("schematic_id")
  public val schematicId: Int,
)
