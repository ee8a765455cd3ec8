// Stand-in for the game's market prices API: a loopback HTTP server answering /markets/prices/ with
// the prices of the CSV file it is given (lines of type id, average price, adjusted price), in the
// API's JSON form.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Starts serving the prices of [pricesFile] (read anew on each request) on [port] (0 for any free
 * port).
 */
fun startMarketPricesServer(pricesFile: File, port: Int = 0): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/markets/prices/") { exchange ->
            val prices = pricesFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
                val (typeId, averagePrice, adjustedPrice) = line.split(',').map { it.trim() }
                """{"type_id":$typeId,"average_price":$averagePrice,"adjusted_price":$adjustedPrice}"""
            }
            val body = prices.joinToString(",", "[", "]").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

fun main(args: Array<String>) {
    val server = startMarketPricesServer(File(args.getOrElse(0) { "stubs/market-prices.csv" }), args.getOrNull(1)?.toInt() ?: 8767)
    println("Serving market prices at http://localhost:${server.address.port}/markets/prices/")
}
