// Stand-in for the release information server: a loopback HTTP server serving the releases file it
// is given (a JSON object mapping each release type's id to its latest release) at /releases.json.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Starts serving [releasesFile] (read anew on each request) on [port] (0 for any free port).
 */
fun startReleasesServer(releasesFile: File, port: Int = 0): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/releases.json") { exchange ->
            val body = releasesFile.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

fun main(args: Array<String>) {
    val server = startReleasesServer(File(args.getOrElse(0) { "stubs/releases.json" }), args.getOrNull(1)?.toInt() ?: 8765)
    println("Serving releases at http://localhost:${server.address.port}/releases.json")
}
