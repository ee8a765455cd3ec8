// Stand-in for the game's single sign-on token endpoint: a loopback HTTP server answering OAuth 2
// refresh token grants at /v2/oauth/token. Each refresh token is good once: it's exchanged for a
// new access token and a new refresh token, and then revoked.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Starts the token endpoint on [port] (0 for any free port).
 */
fun startEveSsoServer(port: Int = 0): HttpServer {
    val revokedRefreshTokens = mutableSetOf<String>()
    var issuedCount = 0
    return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/v2/oauth/token") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split('&').associate {
                val (name, value) = it.split('=', limit = 2)
                name to URLDecoder.decode(value, Charsets.UTF_8)
            }
            val refreshToken = form["refresh_token"].orEmpty()
            val (status, body) = synchronized(revokedRefreshTokens) {
                if ((exchange.requestMethod != "POST") || (form["grant_type"] != "refresh_token") ||
                    refreshToken.isBlank() || !revokedRefreshTokens.add(refreshToken))
                    400 to """{"error":"invalid_grant"}"""
                else {
                    issuedCount += 1
                    200 to """{"access_token":"access-$issuedCount","expires_in":1199,"token_type":"Bearer","refresh_token":"refresh-$issuedCount"}"""
                }
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
}

fun main(args: Array<String>) {
    val server = startEveSsoServer(args.getOrNull(0)?.toInt() ?: 8766)
    println("Sign-on token endpoint at http://localhost:${server.address.port}/v2/oauth/token")
}
