package ixlavik

import eve.data.EveItemType
import eve.data.asIsk
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Ship
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.maxLoadedChargeAmount
import ixlavik.utils.FetchResult
import ixlavik.utils.fetchText
import ixlavik.utils.serverAddress

/**
 * The market prices of item types, by type id, with the prices the user set ([priceOverrides])
 * in their place.
 */
class EveItemPrices(
    private val marketPriceByTypeId: Map<Int, Double>,
    private val priceOverrides: () -> Map<Int, Double>,
) {

    fun priceInfo(type: EveItemType, amount: Int = 1): ItemsPriceInfo {
        val override = priceOverrides()[type.itemId]
        val price = override ?: marketPriceByTypeId[type.itemId]
        return ItemsPriceInfo(
            price = (price ?: 0.0) * amount,
            priceIsUnknown = price == null,
            priceIsOverride = override != null
        )
    }
}

/**
 * The price of some items; whether the price of any of them is unknown (and counted as 0) or set
 * by the user.
 */
data class ItemsPriceInfo(val price: Double, val priceIsUnknown: Boolean, val priceIsOverride: Boolean) {

    /**
     * The marks of the footnotes: `*` for unknown prices, `†` for prices set by the user.
     */
    val uncertaintySuffix: String
        get() = (if (priceIsUnknown) "*" else "") + (if (priceIsOverride) "†" else "")

    fun toDisplayString(withUnits: Boolean) = asIsk(price, withUnits) + uncertaintySuffix

    operator fun plus(other: ItemsPriceInfo?) = if (other == null) this else ItemsPriceInfo(
        price = price + other.price,
        priceIsUnknown = priceIsUnknown || other.priceIsUnknown,
        priceIsOverride = priceIsOverride || other.priceIsOverride
    )
}

private val NoItems = ItemsPriceInfo(0.0, priceIsUnknown = false, priceIsOverride = false)

private fun <T> EveItemPrices.totalPriceInfo(items: Iterable<T>, priceInfo: (T) -> ItemsPriceInfo) =
    items.fold(NoItems) { sum, item -> sum + priceInfo(item) }

fun EveItemPrices.priceInfo(ship: Ship) = priceInfo(ship.type)

fun EveItemPrices.priceInfo(subsystems: Collection<Subsystem?>) = totalPriceInfo(subsystems.filterNotNull()) { priceInfo(it.type) }

/**
 * The price of the modules and rigs, without their charges.
 */
fun EveItemPrices.priceInfo(modules: Fit.Modules) = totalPriceInfo(modules.all) { priceInfo(it.type) }

/**
 * The price of the charges loaded in the modules, as many as each module holds.
 */
fun EveItemPrices.chargesPrice(modules: Fit.Modules) = totalPriceInfo(modules.all) { module ->
    module.loadedCharge?.let { priceInfo(it.type, maxLoadedChargeAmount(module.type, it.type) ?: 1) } ?: NoItems
}

fun EveItemPrices.priceInfo(drones: Fit.Drones) = totalPriceInfo(drones.all) { priceInfo(it.type, it.size) }

fun EveItemPrices.priceInfo(implants: Fit.Implants) = totalPriceInfo(implants.fitted) { priceInfo(it.type) }

fun EveItemPrices.priceInfo(boosters: Fit.Boosters) = totalPriceInfo(boosters.fitted) { priceInfo(it.type) }

fun EveItemPrices.priceInfo(cargohold: Fit.Cargohold) = totalPriceInfo(cargohold.contents) { priceInfo(it.type, it.amount) }

/**
 * The address of the game's market prices; the system property `ixlavik.eveMarketPricesUrl` or the
 * environment variable `IXLAVIK_EVE_MARKET_PRICES_URL` replaces it.
 */
val EveMarketPricesUrl: String
    get() = serverAddress(
        "ixlavik.eveMarketPricesUrl",
        "IXLAVIK_EVE_MARKET_PRICES_URL",
        "https://esi.evetech.net/latest/markets/prices/"
    )

@Serializable
private class MarketPrice(
    @SerialName("type_id") val typeId: Int,
    @SerialName("average_price") val averagePrice: Double? = null,
    @SerialName("adjusted_price") val adjustedPrice: Double? = null,
)

private val pricesJson = Json { ignoreUnknownKeys = true }

/**
 * Fetches the market prices (the average price of each type, else its adjusted price).
 */
suspend fun loadEveItemPrices(priceOverrides: () -> Map<Int, Double>): FetchResult<EveItemPrices> =
    fetchText(EveMarketPricesUrl).map { text ->
        val prices = pricesJson.decodeFromString<List<MarketPrice>>(text)
        EveItemPrices(
            marketPriceByTypeId = prices.mapNotNull { price ->
                (price.averagePrice ?: price.adjustedPrice)?.let { price.typeId to it }
            }.toMap(),
            priceOverrides = priceOverrides
        )
    }
